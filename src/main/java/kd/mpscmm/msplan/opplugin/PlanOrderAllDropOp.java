/*
 * For the alldrop operation, groups the selected plan orders by supply org and order type, then
 * looks up each group's drop configuration, its target bill and the convert rules. It calls the
 * IPlanOrderDropService dropPlanOrder service once per rule, passing the orders that rule covers.
 * Orders the service reports as failed, orders with no configuration and orders no rule covers are
 * gathered in one map by id. If that map is not empty, the whole operation fails inside the
 * transaction with one message line per order.
 */
package kd.mpscmm.msplan.opplugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单列表的批量直接投放（mrp_planorder 的 alldrop）：按供应组织的投放配置、订单类型的目标单据与转换规则，经投放服务投放所选计划订单的剩余数量；
 * 未投放的计划订单使操作失败，并给出其原因
 */
public class PlanOrderAllDropOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (!"alldrop".equals(e.getOperationKey()) || e.getDataEntities().length == 0) {
            return;
        }
        // The entity number is read from the first order only and used for every group.
        String entityNumber = e.getDataEntities()[0].getDynamicObjectType().getName();
        // 按供应组织与订单类型分组
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject order : e.getDataEntities()) {
            // Example key: org pk 100 with order type "A" gives "100|A"; the LinkedHashMap keeps
            // groups in the order they are first seen.
            groups.computeIfAbsent(order.getDynamicObject("proorpurorg").getPkValue() + "|" + order.getString("ordertype"), k -> new ArrayList<>()).add(order);
        }
        Map<Long, String> errors = new LinkedHashMap<>();
        for (List<DynamicObject> orders : groups.values()) {
            // The config is looked up by the first order's org, which every order in the group
            // shares.
            DynamicObject dropConfigure = PlanOrderHelper.getDropConfigure(orders.get(0).getDynamicObject("proorpurorg").getLong("id"), null);
            List<Long> ids = new ArrayList<>();
            Map<Long, String> billnos = new LinkedHashMap<>();
            for (DynamicObject order : orders) {
                ids.add(order.getLong("id"));
                billnos.put(order.getLong("id"), order.getString("billno"));
            }
            // This default text is kept when no drop config exists; every id of the group then
            // stays in ids and gets it.
            String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。", "PlanOrderAllDropOp_0", "mpscmm-msplan-opplugin");
            if (dropConfigure != null) {
                String targetEntity = PlanOrderHelper.getTargetEntityByorderType(orders.get(0).getString("ordertype"), dropConfigure);
                // 规则分到的订单从 ids 中移除，剩下的没有可用规则
                for (Map.Entry<ConvertRuleElement, Set<Long>> rule : BOTPHelper.excludeConvertRule(BOTPHelper.getRules(entityNumber, targetEntity), ids, entityNumber).entrySet()) {
                    // Each rule's id set is passed as a new list. The result's "error" entry maps
                    // order id to reason and is merged into errors, so a later reason for the same
                    // id replaces an earlier one.
                    Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IPlanOrderDropService", "dropPlanOrder",
                            new Object[]{new ArrayList<>(rule.getValue()), entityNumber, dropConfigure, null, rule.getKey()});
                    errors.putAll((Map<Long, String>) result.get("error"));
                }
                // Once a config exists, the ids left are those no rule took, so the message
                // switches to the missing-rule text.
                error = ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。", "PlanOrderAllDropOp_1", "mpscmm-msplan-opplugin");
            }
            for (Long id : ids) {
                // %s is filled with the order's bill number.
                errors.put(id, String.format(error, billnos.get(id)));
            }
        }
        if (!errors.isEmpty()) {
            // Messages are joined by newlines, in the order the failures were recorded.
            throw new KDBizException(String.join("\n", errors.values()));
        }
    }
}
