/*
 * Confirms a plan-order split inside the operation transaction. Each split bill's rows are checked
 * against the original order and turned into new orders copied from it, and the new orders are
 * saved after the original is deleted. Each new order takes the row's id, number, type, quantity
 * and dates and starts in status A. Its end-product quantity, available date, component quantities
 * and co-product totals are recomputed through PlanOrderHelper. The entity number comes from the
 * operation option, with mrp_planorder as the default.
 */
package kd.mpscmm.msplan.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单拆分确认（mrp_planordersplit 的 sure）：按拆分行生成计划订单（复制原单，取行的编码、订单类型、数量与日期），删除原单
 */
public class PlanOrderSplitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every other operation key passes through untouched.
        if (!"sure".equals(e.getOperationKey())) {
            return;
        }
        String entityNumber = getOption().getVariableValue("entitynumber");
        if (StringUtils.isBlank(entityNumber)) {
            entityNumber = "mrp_planorder";
        }
        for (DynamicObject split : e.getDataEntities()) {
            DynamicObject old = BusinessDataServiceHelper.loadSingle(split.get("oldbillid"), entityNumber);
            DynamicObjectCollection rows = split.getDynamicObjectCollection("entryentity");
            // An empty row list means no split preview was run.
            if (rows.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先拆分预览。", "PlanOrderSplitOp_0", "mpscmm-msplan-opplugin"));
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (int i = 0; i < rows.size(); i++) {
                BigDecimal qty = rows.get(i).getBigDecimal("orderqty");
                // Each row's quantity must be positive; the message reports the 1-based row
                // number.
                if (qty.signum() <= 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行订单数量必须大于0。", "PlanOrderSplitOp_1", "mpscmm-msplan-opplugin"), i + 1));
                }
                sum = sum.add(qty);
            }
            // compareTo ignores scale, so 60 + 40 matches an original of 100.0000. Any difference,
            // even a rounding residue, aborts the whole operation.
            if (sum.compareTo(old.getBigDecimal("orderqty")) != 0) {
                throw new KDBizException(ResManager.loadKDString("拆分后订单数量之和必须等于原订单数量。", "PlanOrderSplitOp_2", "mpscmm-msplan-opplugin"));
            }
            DynamicObject[] orders = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Makes a fresh copy of the original for each row, then overwrites the
                // row-specific fields.
                DynamicObject order = (DynamicObject) new CloneUtils(false, true).clone(old);
                // The new order takes the id carried by the split row instead of the original's
                // id.
                order.set("id", row.getLong("id"));
                order.set("billno", row.getString("billno"));
                order.set("ordertype", row.getString("ordertype"));
                order.set("orderqty", row.getBigDecimal("orderqty"));
                // End-product quantity is the row quantity × the original's yield. Example: 40 ×
                // 0.95 gives 38.00.
                order.set("endproqty", row.getBigDecimal("orderqty").multiply(old.getBigDecimal("yield")));
                order.set("startdate", row.getDate("startdate"));
                order.set("enddate", row.getDate("enddate"));
                // Computed after the end date is set, because availableDate reads the end date
                // from the new order.
                order.set("availabledate", availableDate(order));
                order.set("billstatus", "A");
                DynamicObjectCollection entries = order.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entries.size(); j++) {
                    DynamicObject entry = entries.get(j);
                    // Rows with a replace plan and zero required quantity stay at zero. All other
                    // rows are recalculated against the original quantity; for example, a
                    // replace-plan row with standard 40 at original 100 becomes 24 in a row of 60.
                    if (entry.getDynamicObject("entryreplaceplan") == null || entry.getBigDecimal("entryrequireqty").signum() != 0) {
                        PlanOrderHelper.recalCulationQty(entry, order, entry, j, order.getBigDecimal("orderqty"), old.getBigDecimal("orderqty"));
                    }
                }
                PlanOrderHelper.recalCulationCopentrysQty(order.getDynamicObjectCollection("copentry"), order.getBigDecimal("orderqty"));
                orders[i] = order;
            }
            // The original is deleted before the new orders are saved, and both steps run inside
            // the operation's transaction.
            DeleteServiceHelper.delete(entityNumber, new QFilter[]{new QFilter("id", "=", old.getPkValue())});
            SaveServiceHelper.save(orders);
        }
    }

    /** 可用日期：完成日期顺延物料计划信息的检验与后处理天数（同计划订单完成日期的日期链），无物料计划信息时为完成日期 */
    private static Date availableDate(DynamicObject order) {
        Date endDate = order.getDate("enddate");
        DynamicObject material = order.getDynamicObject("material");
        long orgId = order.getDynamicObject("proorpurorg") == null ? 0L : order.getDynamicObject("proorpurorg").getLong("id");
        // No end date or no material means no plan lookup. No page cache is passed, so every call
        // runs the query.
        DynamicObject plan = endDate == null || material == null ? null : PlanOrderHelper.getMaterialInfo(material.getLong("id"), orgId,
                "mpdm_materialplan", "createorg,materialattr,inspectionleadtime,postprocessingtime", null);
        if (plan == null) {
            return endDate;
        }
        // Inspection plus post-processing time, rounded up to whole days: 1.5 + 1 = 2.5 gives 3.
        int days = plan.getBigDecimal("inspectionleadtime").add(plan.getBigDecimal("postprocessingtime")).setScale(0, RoundingMode.UP).intValue();
        Date date = PlanOrderHelper.getToWorkDateToLastDate(days, endDate, orgId, plan.getString("materialattr"));
        if (date == null) {
            Date lastDate = PlanOrderHelper.getLastDateToDate(orgId);
            // When the calendar cannot place the date, natural days are counted from the later of
            // the end date and the calendar's last day. Example: an end date before the calendar
            // end counts from the calendar end.
            date = PlanOrderHelper.getDate(lastDate != null && endDate.compareTo(lastDate) < 0 ? lastDate : endDate, days);
        }
        return date;
    }
}
