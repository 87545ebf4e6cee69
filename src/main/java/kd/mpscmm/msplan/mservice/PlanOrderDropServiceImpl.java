/*
 * Drops approved plan orders into downstream bills by a conversion rule. dropPlanOrder loads the
 * orders with every field the rule's map reads and checks each one, putting failures into the
 * error map. It groups the rest, one group for a merging rule or one per order otherwise, and lets
 * convert build one bill per group, which is saved. It then writes a bill tracker row for each
 * order-bill pair and updates drop quantities and status. Finally the orders and their new drop
 * logs are saved. The returned map holds the same error map and success list that are filled along
 * the way.
 */
package kd.mpscmm.msplan.mservice;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.botp.ConvertDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单投放服务（IPlanOrderDropService）：按转换规则把计划订单生成下游单据，记下单据关联，回写计划订单的投放数量与投放状态，记录投放日志
 */
public class PlanOrderDropServiceImpl {

    /**
     * @param ids           计划订单id
     * @param entity        计划订单实体
     * @param dropConfigure 投放配置
     * @param qtyMap        本次投放数量（无则投放剩余数量）
     * @param rule          转换规则
     * @return "error"：计划订单id → 失败原因；"success"：投放成功的计划订单id
     */
    public Map<String, Object> dropPlanOrder(List<Long> ids, String entity, DynamicObject dropConfigure, Map<Long, BigDecimal> qtyMap,
            ConvertRuleElement rule) {
        // errors and success go into the result before they are filled, so the result is complete
        // at either return.
        Map<Long, String> errors = new HashMap<>();
        List<Long> success = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        result.put("error", errors);
        result.put("success", success);
        List<DynamicObject> orders = new ArrayList<>();
        // These are the fields the checks and the update below read or write. The set drops
        // duplicates when the rule maps one of them too.
        Set<String> fields = new LinkedHashSet<>(List.of("id", "billno", "billstatus", "orderqty", "dropqty", "qty", "surplusdropqty", "dropstatus",
                "proorpurorg", "planoperatenum"));
        if (rule != null) {
            // Map values that start with a quote are constants that convert handles, not fields to
            // load.
            rule.getFieldMap().values().stream().filter(source -> !source.startsWith("'")).forEach(fields::add);
        }
        // ids that match no order end up in neither errors nor success.
        for (DynamicObject order : BusinessDataServiceHelper.load(entity, String.join(",", fields), new QFilter[]{new QFilter("id", "in", ids)})) {
            String billno = order.getString("billno");
            // Example: 100 ordered and 30 already dropped leaves 70.
            BigDecimal rest = order.getBigDecimal("orderqty").subtract(order.getBigDecimal("dropqty"));
            // Without a map entry for the order, the whole rest is dropped.
            BigDecimal qty = qtyMap == null || qtyMap.get(order.getLong("id")) == null ? rest : qtyMap.get(order.getLong("id"));
            // Checks run in this order: rule, then status C, then quantity. Only the first failure
            // is recorded.
            if (rule == null) {
                errors.put(order.getLong("id"), String.format(ResManager.loadKDString("计划订单编码“%s”没有可用的转换规则。", "PlanOrderDropServiceImpl_0", "mpscmm-msplan-mservice"), billno));
            } else if (!"C".equals(order.getString("billstatus"))) {
                errors.put(order.getLong("id"), String.format(ResManager.loadKDString("计划订单编码“%s”单据状态不是已审核。", "PlanOrderDropServiceImpl_1", "mpscmm-msplan-mservice"), billno));
            } else if (qty.signum() <= 0 || qty.compareTo(rest) > 0) {
                errors.put(order.getLong("id"), String.format(ResManager.loadKDString("计划订单编码“%1$s”本次投放数量须大于0且不超过剩余投放数量%2$s。", "PlanOrderDropServiceImpl_2", "mpscmm-msplan-mservice"), billno, rest.stripTrailingZeros().toPlainString()));
            } else {
                // qty carries this drop's amount into convert's field map and into the update
                // below.
                order.set("qty", qty);
                orders.add(order);
            }
        }
        // When no order passes, nothing is written. Past this point rule is non-null, because an
        // order is accepted only when it is.
        if (orders.isEmpty()) {
            return result;
        }
        // 合并规则生成一张下游单据，其余每张计划订单一张
        boolean merge = rule.getGroupByPolicy() != null && !"OneToOne".equals(rule.getGroupByPolicy().getGroupMode());
        // When merging, every order joins the first group. Example: three valid orders give one
        // bill with three entry rows when merging, or three bills under OneToOne.
        List<List<DynamicObject>> groups = new ArrayList<>();
        for (DynamicObject order : orders) {
            if (merge && !groups.isEmpty()) {
                groups.get(0).add(order);
            } else {
                groups.add(new ArrayList<>(List.of(order)));
            }
        }
        String target = rule.getTargetEntityNumber();
        ConvertDataService tables = new ConvertDataService();
        // Table ids of the source and target entities, which each tracker row records.
        Long sourceTable = tables.loadTableDefine(entity, entity).getTableId();
        Long targetTable = tables.loadTableDefine(target, target).getTableId();
        List<DynamicObject> logs = new ArrayList<>();
        for (List<DynamicObject> group : groups) {
            DynamicObject bill = convert(rule, group);
            // Each bill is saved before its tracker rows and logs, which then read its id.
            SaveServiceHelper.save(new DynamicObject[]{bill});
            for (DynamicObject order : group) {
                // One tracker row per order and bill, with a newly generated id and the current
                // time.
                DB.execute(DBRoute.basedata, "INSERT INTO T_BOTP_BillTracker (FId, FSTableId, FSBillId, FTTableId, FTBillId, fcreatetime)"
                        + " VALUES (?, ?, ?, ?, ?, ?)", new Object[]{DB.genLongIds("T_BOTP_BillTracker", 1)[0], sourceTable,
                        order.getLong("id"), targetTable, bill.getLong("id"), new Timestamp(System.currentTimeMillis())});
                BigDecimal qty = order.getBigDecimal("qty");
                // Example: 100 ordered, 30 dropped and qty 70 give dropqty 100, surplus 0, drop
                // status D and bill status D. A qty of 50 instead gives 80, surplus 20 and status
                // C.
                BigDecimal dropQty = order.getBigDecimal("dropqty").add(qty);
                boolean all = dropQty.compareTo(order.getBigDecimal("orderqty")) >= 0;
                order.set("dropqty", dropQty);
                // qty is zeroed once consumed, so the saved order does not keep this drop's
                // amount.
                order.set("qty", BigDecimal.ZERO);
                order.set("surplusdropqty", order.getBigDecimal("orderqty").subtract(dropQty));
                order.set("dropstatus", all ? PlanOrderConst.DropStatusEnum.D.name() : PlanOrderConst.DropStatusEnum.C.name());
                if (all) {
                    order.set("billstatus", "D");
                }
                // The log status follows the same full or partial choice, taken from the drop
                // log's own enum.
                DynamicObject log = PlanOrderHelper.newDropLog(order, entity,
                        all ? DropPlanOrderConst.DropStatusEnum.D.name() : DropPlanOrderConst.DropStatusEnum.C.name());
                log.set("targetorder", target);
                log.set("targetorderid", bill.getLong("id"));
                log.set("targetbillno", bill.getString("billno"));
                log.set("qty", qty);
                logs.add(log);
                success.add(order.getLong("id"));
            }
        }
        // Orders and logs are saved in one batch each, after every group has its bill.
        SaveServiceHelper.save(orders.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        return result;
    }

    /**
     * 按规则的字段映射生成下游单据：表头取第一张计划订单，每张计划订单一行分录
     */
    private DynamicObject convert(ConvertRuleElement rule, List<DynamicObject> orders) {
        String target = rule.getTargetEntityNumber();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(target);
        for (DynamicObject order : orders) {
            // row is per order: an order's first entry mapping adds a new row and later ones fill
            // it, so each order gives at most one entry row.
            DynamicObject row = null;
            for (Map.Entry<String, String> field : rule.getFieldMap().entrySet()) {
                String source = field.getValue();
                // A quoted constant gives the text between its quotes; any other value names a
                // field of the order.
                Object value = source.startsWith("'") ? source.substring(1, source.length() - 1) : order.get(source);
                String[] path = field.getKey().split("\\.");
                // A key without a dot is a header field. It is set for every order in turn, so
                // after the loop it holds the last order's value.
                if (path.length == 1) {
                    bill.set(path[0], value);
                    continue;
                }
                if (row == null) {
                    row = bill.getDynamicObjectCollection(path[0]).addNew();
                }
                // Long values written to String-typed entry properties become text, for example
                // 1001 becomes "1001"; other values are written as they are.
                row.set(path[1], value instanceof Long && row.getDataEntityType().getProperty(path[1]).getPropertyType() == String.class
                        ? value.toString() : value);
            }
        }
        bill.set("billstatus", "A");
        // The code rule gets the org's key when an org is mapped, or null otherwise.
        String orgId = bill.getDynamicObject("org") == null ? null : String.valueOf(bill.getDynamicObject("org").getPkValue());
        bill.set("billno", CodeRuleServiceHelper.getNumber(target, bill, orgId));
        return bill;
    }
}
