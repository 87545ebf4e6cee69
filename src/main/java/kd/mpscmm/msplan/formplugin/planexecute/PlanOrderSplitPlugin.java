/*
 * Runs a dialog that splits one plan order into several. On open, afterCreateNewData loads the
 * source order named by the split parameter into header fields. The split operation fills the
 * entry grid with preview rows whose quantities divide the source quantity, and the sure operation
 * receives the entity number and closes the dialog on success. Editing a row quantity keeps the
 * header total sumqty in step, and editing a row start date recomputes its end date from the
 * material's lead times and the organisation's work calendar.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;

/**
 * Header fields prefixed old hold the source order copied on open; splitPreview and
 * startdateChange query by oldbillno, so both find nothing unless the dialog was opened with a
 * valid split parameter.
 */
public class PlanOrderSplitPlugin extends AbstractFormPlugin {

    /**
     * Key of the grid holding one row per resulting order; splitPreview rebuilds it and
     * startdateChange reads rows from it by index.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 物料实体
     */
    private static final String MPDM_MATERIAL_PLAN = "mpdm_materialplan";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // The split parameter carries the source order id as text; Long.valueOf throws if it is
        // not numeric, and a blank value leaves the form empty.
        String jsonStr = (String) formShowParameter.getCustomParam("split");
        String entitynumber = getEntityNumber();
        if (StringUtils.isNotBlank(jsonStr)) {
            String selectField = "id,billno,ordertype,orderqty,unit,startdate,enddate,orderdate,availabledate";
            DynamicObject planOrder = QueryServiceHelper.queryOne(entitynumber, selectField, new QFilter[]{new QFilter("id", "=", Long.valueOf(jsonStr))});
            // An id with no matching order leaves every header field unset.
            if (planOrder == null) return;
            IDataModel dm = this.getModel();
            // These values are the snapshot that the preview and the end-date recalculation read
            // back later.
            dm.setValue("oldbillid", planOrder.get("id"));
            dm.setValue("oldbillno", planOrder.get("billno"));
            dm.setValue("oldorderqty", planOrder.get("orderqty"));
            dm.setValue("oldordertype", planOrder.get("ordertype"));
            dm.setValue("unit", planOrder.get("unit"));
            dm.setValue("oldstartdate", planOrder.get("startdate"));
            dm.setValue("oldenddate", planOrder.get("enddate"));
            dm.setValue("orderdate", planOrder.get("orderdate"));
            dm.setValue("availabledate", planOrder.get("availabledate"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the confirm operation gets the entity number, as an option variable, so it acts on
        // the same entity this dialog queried.
        if ("sure".equals(operateKey)) {
            operate.getOption().setVariableValue("entitynumber", getEntityNumber());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isBlank(propertyName)) {
            return;
        }
        ChangeData[] changeDatas = event.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            // Values are compared as text, ignoring case, so a write that leaves the value
            // unchanged (for example 5 replaced by 5) triggers no recalculation; a change to or
            // from null is always processed.
            if (oldObject != null && newObject != null) {
                if (oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                    // 本次设值 前后一样
                    continue;
                }
            }
            // Row of the changed cell, used only in the start-date case to fetch the entry row and
            // to write back into that same row.
            int rowIndex = changeData.getRowIndex();
            if (StringUtils.equalsIgnoreCase("orderqty", propertyName)) {
                orderqtyChange(oldObject, newObject);
            }
            DynamicObject entryRowEntity;
            if (StringUtils.equalsIgnoreCase("startdate", propertyName)) {
                entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
                startdateChange(oldObject, newObject, entryRowEntity, rowIndex);
            }
        }
    }

    /**
     * Applies the difference to the running total instead of re-summing the grid: a row going from
     * 10 to 15 with sumqty 40 sets sumqty to 45. A value that is not a BigDecimal, such as null
     * from a cleared cell, counts as zero.
     */
    private void orderqtyChange(Object oldObject, Object newObject) {
        BigDecimal oldQty = oldObject instanceof BigDecimal ? (BigDecimal) oldObject : BigDecimal.ZERO;
        BigDecimal newQty = newObject instanceof BigDecimal ? (BigDecimal) newObject : BigDecimal.ZERO;
        BigDecimal differQty = newQty.subtract(oldQty);
        BigDecimal sumQty = (BigDecimal) getModel().getValue("sumqty");
        sumQty = sumQty.add(differQty);
        getModel().setValue("sumqty", sumQty);
    }

    private void startdateChange(Object oldObject, Object newObject, DynamicObject entryRowEntity, int row) {
        // Both the old and the new value must be dates, so setting a date for the first time or
        // clearing it leaves the end date alone.
        if (!(newObject instanceof Date) || !(oldObject instanceof Date)) {
            return;
        }
        String oldbillno = (String) getModel().getValue("oldbillno");
        String selectField = "id,billno,material,proorpurorg";
        String entitynumber = getEntityNumber();
        // Material and production or purchase organisation are read from the source order found by
        // oldbillno; the edited row itself is not consulted.
        DynamicObject planOrder = QueryServiceHelper.queryOne(entitynumber, selectField, new QFilter[]{new QFilter("billno", "=", oldbillno)});
        if (planOrder == null) return;
        Long proorpurorg = planOrder.getLong("proorpurorg");
        DynamicObject entryMaterialPlan = (DynamicObject) PlanOrderHelper.getMaterialInfo(Long.valueOf(planOrder.getLong("material")), proorpurorg, MPDM_MATERIAL_PLAN, "createorg,leadtimetype,fixedleadtime,changeleadtime,inspectionleadtime,preprocessingtime", (IPageCache) null);
        if (entryMaterialPlan != null) {
            String leadtimetype = entryMaterialPlan.getString("leadtimetype");
            Integer fixedleadtime = entryMaterialPlan.getInt("fixedleadtime");
            Integer changeleadtime = entryMaterialPlan.getInt("changeleadtime");
            Integer changebatchqty = entryMaterialPlan.getInt("inspectionleadtime");
            Integer preprocessingtime = entryMaterialPlan.getInt("preprocessingtime");
            Integer leadtime = 0;
            // Lead time in days depends on leadtimetype: A adds fixedleadtime, B adds
            // changeleadtime, and both add inspectionleadtime (held in changebatchqty) and
            // preprocessingtime, so type A with 5, 1 and 2 gives 8. Any other type returns without
            // touching the row.
            if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
                leadtime = leadtime + fixedleadtime + changebatchqty + preprocessingtime;
            } else {
                if (!StringUtils.equalsIgnoreCase("B", leadtimetype)) {
                    return;
                }
                leadtime = leadtime + changeleadtime + changebatchqty + preprocessingtime;
            }
            // 结束日期=开始日期+提前期天数
            Date enddate = (Date) newObject;
            // 其他日期，都不能在非工作日。没有工作日,就取最近的
            Date workDate = PlanOrderHelper.getRecentWorkDate(enddate, proorpurorg);
            // With no work date found near the new start date, an error is shown and the
            // start-date cell of the same row is restored to oldObject.
            if(workDate == null){
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("计划结束日期应在默认计划日历范围内。","PlanOrderSplitPlugin_0","mpscmm-msplan-formplugin",new Object[0])));
                ControlUtil.setOldValue(this.getView(), getModel(), entryRowEntity, "startdate", oldObject, row);
                return;
            }
            Calendar cd = Calendar.getInstance();
            cd.setTime(enddate);
            cd.add(Calendar.DAY_OF_WEEK,leadtime);
            enddate = cd.getTime();
            // The row's end date becomes whatever PlanOrderHelper.getToWorkDate returns for
            // leadtime, workDate and the organisation.
            ControlUtil.setOldValue(this.getView(), getModel(), entryRowEntity, "enddate", PlanOrderHelper.getToWorkDate(leadtime, workDate, proorpurorg), row);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // The split operation rebuilds the preview rows, then expands the flexpanelap1 container.
        if (StringUtils.equalsIgnoreCase("split", key)) {
            splitPreview();
            Container flexPanel = this.getControl("flexpanelap1");
            flexPanel.setCollapse(false);
        } else if (StringUtils.equalsIgnoreCase("sure", key)) {
            // The success message goes to the parent view because this dialog closes right after.
            if (result != null && result.isSuccess()) {
                this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("拆分成功", "PlanOrderSplitPlugin_1", "mpscmm-msplan-formplugin", new Object[0]));
                this.getView().close();
            }
        }
    }

    private void splitPreview() {
        Integer qty = (Integer) this.getModel().getValue("qty");
        // A split count below 1 is forced to 1 and written back, so the loop below creates at
        // least one row.
        if (qty <= 0) {
            qty = 1;
            this.getModel().setValue("qty", qty);
        }
        String entityNumber = getEntityNumber();
        // 是否均分拆
        boolean isavgsplit = (boolean) this.getModel().getValue("isavgsplit");
        BigDecimal oldorderqty = (BigDecimal) this.getModel().getValue("oldorderqty");
        BigDecimal ceilQty = BigDecimal.ZERO;
        BigDecimal floorQty = BigDecimal.ZERO;
        int precision = 2;
        DynamicObject unit = (DynamicObject) this.getModel().getValue("unit");
        // Quantity precision comes from the unit's precision field, defaulting to 2 decimal places
        // when there is no unit or no value.
        if (unit != null) {
            precision = unit.get("precision") == null ? 2 : unit.getInt("precision");// 数量精度
        }
        // For an even split, ceilQty and floorQty bracket each row's share at the unit precision;
        // 10 into 3 rows at 2 places gives 3.34 and 3.33, and the total starts at the full source
        // quantity. Otherwise sumqty starts at zero and every row is created with ceilQty still
        // zero.
        if (isavgsplit) {
            ceilQty = oldorderqty.divide(new BigDecimal(qty.toString()), precision, RoundingMode.CEILING);   // 取大  保证不能整分时优先分大数为底数
            floorQty = oldorderqty.divide(new BigDecimal(qty.toString()), precision, RoundingMode.FLOOR);
            this.getModel().setValue("sumqty", oldorderqty);
        } else {
            this.getModel().setValue("sumqty", BigDecimal.ZERO);
        }
        String oldbillno = (String) this.getModel().getValue("oldbillno");
        Date startDate = (Date) this.getModel().getValue("oldstartdate");
        String oldordertype = (String) this.getModel().getValue("oldordertype");
        Date enddate = (Date) this.getModel().getValue("oldenddate");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old rows are removed first, so running split again replaces the preview instead of
        // appending to it.
        model.deleteEntryData("entryentity");
        // The column order set here must match the value order in every addRow call below.
        TableValueSetter vsdate = new TableValueSetter(new String[0]);
        vsdate.addField("seq", new Object[0]);
        vsdate.addField("billno", new Object[0]);
        vsdate.addField("ordertype", new Object[0]);
        vsdate.addField("orderqty", new Object[0]);
        vsdate.addField("startdate", new Object[0]);
        vsdate.addField("enddate", new Object[0]);
        vsdate.addField("id", new Object[0]);
        // This empty order of the same entity only supplies the table alias for id generation and
        // the context for the code-rule call.
        DynamicObject planorder = ORM.create().newDynamicObject(entityNumber);

        String selectField = "id,billno,material,proorpurorg";
        DynamicObject planOrder = QueryServiceHelper.queryOne(entityNumber, selectField, new QFilter[]{new QFilter("billno", "=", oldbillno)});
        // With no source order under oldbillno, the grid stays empty after the delete above.
        if (planOrder == null) return;
        // 是否拆分数量已经分配完毕
        boolean flag = false;
        // One id is generated per row up front; each row's id column uses it, and its text also
        // becomes the bill number when the code rule yields none for that row.
        long[] ids = DB.genLongIds(planorder.getDataEntityType().getAlias(), qty.intValue());
        // Bill numbers come from the entity's code rule for the source order's organisation; the
        // array may be shorter than qty, which the length check below allows for.
        String[] billnos = CodeRuleServiceHelper.getBatchNumber(entityNumber, planorder, planOrder.getString("proorpurorg"), qty);
        for (int i = 0; i < qty.intValue(); i++) {
            String bill = null;
            if (billnos.length > i) {// 有的编码规则不是按批量拆分,不能一次生产多个单据
                bill = billnos[i];
            }
            if (bill == null || bill.length() == 0) {
                bill = Long.valueOf(ids[i]).toString();
            }
            // Rows take ceilQty while the quantity left after doing so still covers floorQty for
            // each later row; the first row that fails takes floorQty and sets flag, so all later
            // rows take floorQty. For 10 into 3: row 1 leaves 6.66 against 6.66 needed, so 3.34;
            // row 2 leaves 3.32 against 3.33, so 3.33; row 3 gets 3.33, totalling 10.00.
            if (isavgsplit) {
                if (flag) {
                    vsdate.addRow(new Object[]{Integer.valueOf(i + 1), bill, oldordertype, floorQty, startDate, enddate, Long.valueOf(ids[i])});
                } else {
                    // 剩下的数量
                    BigDecimal remainQty = oldorderqty.subtract(ceilQty);
                    // 剩余拆分行剩余分配需要的数量
                    BigDecimal reserveQty = floorQty.multiply(new BigDecimal(qty.intValue() - i - 1 + ""));
                    if (remainQty.compareTo(reserveQty) >= 0) {
                        vsdate.addRow(new Object[]{Integer.valueOf(i + 1), bill, oldordertype, ceilQty, startDate, enddate, Long.valueOf(ids[i])});
                        // oldorderqty shrinks only when a ceiling share is handed out, and after
                        // flag is set it is no longer read.
                        oldorderqty = oldorderqty.subtract(ceilQty);
                    } else {
                        vsdate.addRow(new Object[]{Integer.valueOf(i + 1), bill, oldordertype, floorQty, startDate, enddate, Long.valueOf(ids[i])});
                        flag = true;
                    }
                }
            } else {
                vsdate.addRow(new Object[]{Integer.valueOf(i + 1), bill, oldordertype, ceilQty, startDate, enddate, Long.valueOf(ids[i])});
            }
        }
        model.batchCreateNewEntryRow("entryentity", vsdate);
        model.endInit();
        // Refreshes the entry grid so the rebuilt rows are shown.
        getView().updateView("entryentity");
    }

    /**
     * Reads the entitynumber show parameter, falling back to mrp_planorder when blank; every
     * query, the id and code-rule calls and the confirm option use this value.
     */
    private String getEntityNumber() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String entitynumber = (String) formShowParameter.getCustomParam("entitynumber");
        if (StringUtils.isBlank(entitynumber)) {
            entitynumber = "mrp_planorder";
        }
        return entitynumber;
    }

}
