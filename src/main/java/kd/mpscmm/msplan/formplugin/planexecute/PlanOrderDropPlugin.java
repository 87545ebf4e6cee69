/*
 * Drives a plan-order release (drop) form. afterCreateNewData loads the plan orders named in the
 * "drop" custom parameter into the main grid and fills the conversion-rule combo, recording in the
 * page cache which drop configuration each rule belongs to. Date edits on a row cascade from start
 * date to end date to available date, and non-purchased materials are moved onto the
 * organisation's planning calendar. On the drop operation the selected rows are checked, copied
 * into a second grid and passed to the modal batch-release form with the chosen rule and its drop
 * configuration. After the operation, released quantities and status are read again from storage.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;

/**
 *计划订单投放插件类
 */
public class PlanOrderDropPlugin extends AbstractFormPlugin {

    /**
     * Operation key that triggers release; it is also the custom parameter key that carries the
     * JSON map of plan order ids handed to this form.
     */
    private static final String DROP = "drop";
    private static final String BILLTOCONFIG = "billtoconfig";
    private static final String DROPCONF = "dropconf";
    /**
     * Main grid with one row per plan order; "entryentity1" is a second grid that receives copies
     * of the selected rows just before release.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final Log logger = LogFactory.getLog(PlanOrderDropPlugin.class);
    /**
     * Custom parameter key under which the list of selected orders (maps of id, billno and qty) is
     * passed to the batch-release form.
     */
    private static final String ALLDROPSTATUSSELECT = "alldropstatusselect";
    /**
     * Guards the release operation. Any other operation key passes through untouched. Release is
     * cancelled with a tip when no row is selected or no conversion rule is chosen; otherwise the
     * selected rows are mirrored and the batch form is opened.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate)args.getSource();
        // A null source yields an empty key, which fails the drop comparison and returns early.
        String key = op != null ? op.getOperateKey() : "";
        if (!StringUtils.equalsIgnoreCase(key, DROP)) {
            return;
        }

        // getSelectRows returns zero-based grid indexes, and the code below uses them to read rows
        // from the model.
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selects = entryGrid == null ? null : entryGrid.getSelectRows();
        if (selects == null || selects.length == 0){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的数据。", "PlanOrderDropPlugin_0", "mpscmm-msplan-formplugin"));
            return;
        }

        // The combo value is a conversion rule id, placed there by setComboEdit or preselected in
        // afterCreateNewData.
        String billrule = (String)this.getModel().getValue(BILLTOCONFIG);
        if(StringUtils.isBlank(billrule)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要执行的单据转换配置。", "PlanOrderDropPlugin_1", "mpscmm-msplan-formplugin"));
            return;
        }
        // Mirrors the selection into entryentity1 before quantities are checked, so the second
        // grid is refilled even if allDropData later cancels.
        setDataEntry(selects);
        allDropData(selects,args);
    }
    /**
     * Collects id, billno and this-release quantity for each selected row and opens the
     * batch-release form modally. A single row whose quantity is zero or negative cancels the
     * whole operation, and no form is shown.
     */
    private void allDropData(int[] selects,BeforeDoOperationEventArgs args ) {
        Map<String, Object> customParams = new HashMap<>();
        List<Map<String, Object>> planorders = new ArrayList<>(selects.length);
        for (int i :selects){
            Map<String, Object> planorder=Maps.newHashMapWithExpectedSize(3) ;
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            planorder.put("id",entryRowEntity.get("id"));
            planorder.put("billno",entryRowEntity.get("billno"));
            BigDecimal qty = entryRowEntity.getBigDecimal("qty");
            // Zero is rejected as well: qty 0 gives a compareTo result of 0, which is >= 0. The
            // message shows i + 1 because grid indexes start at zero.
            if(BigDecimal.ZERO.compareTo(qty)>=0){
                args.setCancel(true);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请填写第%s行本次投放数量,投放数量大于0。", "PlanOrderDropPlugin_3", "mpscmm-msplan-formplugin"), i + 1));
                return;
            }
            planorder.put("qty",entryRowEntity.get("qty"));
            planorders.add(planorder);
        }

        String ruleId = (String)this.getModel().getValue(BILLTOCONFIG);
        // The page cache maps each rule id to its drop configuration id; getDate wrote those
        // entries when the combo was filled.
        String dropConfId =this.getPageCache().get(ruleId);
        // Fixed drop status code, passed to the batch form alongside the orders.
        String status="B";

        // The list is non-empty whenever the loop finishes, because an empty selection was already
        // rejected in beforeDoOperation.
        if (planorders != null && planorders.size() > 0) {
            customParams.put(ALLDROPSTATUSSELECT, planorders);
            customParams.put("dropstatus", status);
            customParams.put("billtoconfig", ruleId);
            customParams.put("dropconf", dropConfId);
            customParams.put("entitynumber", this.getEntityNumber());
            // Opened modally with the callback key "jindu" and no second callback.
            this.showView("mrp_planorderbatchdrop", customParams, "jindu", ShowType.Modal, null);
            return;
        }


    }


    /**
     * Builds and shows a form with the given custom parameters. When CALLBACK is not null, its
     * callback replaces the one created from callBackKey, because setCloseCallBack is called a
     * second time.
     */
    private void showView(String formId, Map<String, Object> customParams, String callBackKey, ShowType type, String CALLBACK) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        showParameter.getOpenStyle().setShowType(type);
        if (CALLBACK != null) {
            showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK));
        }
        this.getView().showForm(showParameter);
    }


    /**
     * Clears entryentity1 and refills it with one row per selected main-grid row. Seq, id, order
     * type, status and the four quantities are copied into the matching fields suffixed with "1",
     * and the view is refreshed so the copy shows at once.
     */
    private void setDataEntry(int[] selects) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity1");
        TableValueSetter vsdate =new  TableValueSetter();
        vsdate.addField("seq");
        vsdate.addField("id1");
        vsdate.addField("ordertype1");
        vsdate.addField("billstatus1");
        vsdate.addField("qty1");
        vsdate.addField("orderqty1");
        vsdate.addField("dropqty1");
        vsdate.addField("endproqty1");

        // Rows are appended in selection order and keep the seq of their source rows rather than
        // being renumbered.
        for (int i :selects){
            DynamicObject date = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            vsdate.addRow(new Object[]{
                    date.get("seq"),
                    date.get("id"),
                    date.get("ordertype"),
                    date.get("billstatus"),
                    date.get("qty"),
                    date.get("orderqty"),
                    date.get("dropqty"),
                    date.get("endproqty")
            });
        }
        model.batchCreateNewEntryRow("entryentity1", vsdate);
        model.endInit();
        this.getView().updateView("entryentity1");

    }

    /**
     * Splits a field change into its per-row change records; a change with no property name is
     * ignored.
     */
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
            this.propertyChanged(changeData, propertyName);
        }
    }

    /**
     * 按行的标准属性改变事件
     *
     */
    public void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        DynamicObject propertyValueCDDE = changeData.getDataEntity();

        // Values whose string forms match, ignoring case, count as unchanged. Re-entering the same
        // date, or a write-back of an equal value, therefore does not cascade again.
        if (oldObject != null && newObject != null
                && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }

        // Only the three date fields are routed; every other property change stops here.
        int rowIndex = changeData.getRowIndex();
        if (StringUtils.equalsIgnoreCase(propertyName, "startdate")) {
            this.startDateChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "enddate")) {
            this.endDateChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        } else if (StringUtils.equalsIgnoreCase(propertyName, "availabledate")) {
            this.availableDateChange(oldObject, newObject, propertyValueCDDE, rowIndex);
        }
    }

    /**
     * 计划开始日期改变
     * @param oldObject      原日期
     * @param newObject      新日期
     * @param propertyValueCDDE
     * @param rowIndex
     */
    private void startDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        // A null or non-date start date clears both dependent dates instead of computing them.
        if(!(newObject instanceof Date)) {
            this.getModel().setValue("enddate", null, rowIndex);
            this.getModel().setValue("availabledate", null, rowIndex);
            return;
        }

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        Date orderdate = entryRowEntity.getDate("orderdate");
        Date date = (Date)newObject;

        // Material is read from the model without a row index, unlike the per-row fields read from
        // entryRowEntity. With no material, the end date simply copies the entered start date.
        DynamicObject material = (DynamicObject)this.getModel().getValue("material");
        // 如果物料为空,则不引起连锁反应
        if (material == null) {
            this.getModel().setValue("enddate", date, rowIndex);
            return;
        }

        // Without the material plan record there is no lead time or material attribute, so the end
        // date just copies the start date.
        DynamicObject entryMaterialPlan = entryRowEntity.getDynamicObject("materialplanid");
        DynamicObject proorpurorg = entryRowEntity.getDynamicObject("proorpurorg");
        if (entryMaterialPlan == null ) {
            // 如果请求物料信息为空,那么无法计算出计划完成日期
            this.getModel().setValue("enddate", date, rowIndex);
            return;
        }

        // Purchased parts keep the entered date. All other attributes are moved to the nearest
        // working day of the organisation's calendar, and getRecentWorkDate returns null when that
        // cannot be done.
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            date = getRecentWorkDate(date);
        }

        // A null here means the calendar lookup failed. The entered date is restored only in the
        // local variable; the row keeps the typed start date, and both downstream dates are
        // cleared.
        if (date == null) {
            // 如果计划开始日期是默认工作日历范围之外的日期,那么恢复为输入日期,并清空完成日期和可用日期
            date = (Date)newObject;
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("计划开始日期是默认计划日历范围之外的日期。", "PlanOrderDropPlugin_15","mpscmm-msplan-formplugin"), proorpurorg));

            this.getModel().setValue("enddate", null, rowIndex);
            this.getModel().setValue("availabledate", null, rowIndex);

        } else {
            // The start date must not be earlier than the order date, and the same day is accepted
            // because compareTo returns 0. A missing order date also fails this check, and the
            // start date is reverted in the else branch.
            if (orderdate != null && orderdate.compareTo(date) <= 0) {
                // 获取固定提前期
                String leadtimetype = entryMaterialPlan.getString("leadtimetype");
                BigDecimal fixedleadtime = entryMaterialPlan.getBigDecimal("fixedleadtime");
                // 变动提前期
                BigDecimal changeleadtime = entryMaterialPlan.getBigDecimal("changeleadtime");
                //变动批量
                BigDecimal changebatchqty = entryMaterialPlan.getBigDecimal("changebatch");

                // 提前期(单位天)
                BigDecimal leadtime = BigDecimal.ZERO;
                // Lead time type A uses the fixed lead time as is, and type B scales the variable
                // lead time by order quantity. Any other type leaves the lead time at zero days.
                if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
                    // 选择使用固定提前期
                    leadtime = fixedleadtime;
                } else if (StringUtils.equalsIgnoreCase("B", leadtimetype)) {
                    // 选择使用变动提前期
                    BigDecimal orderqty = entryRowEntity.getBigDecimal("orderqty");

                    // A variable lead time cannot be computed from a zero or negative order
                    // quantity, so the start date is restored to its previous value.
                    if (orderqty.compareTo(BigDecimal.ZERO) <= 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("当物料有变动提前期，请先录入订单数量。",
                                "PlanOrderDropPlugin_29", "mpscmm-msplan-formplugin"));
                        ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "startdate", oldObject, rowIndex);
                        return;
                    }
                    // Days = order quantity × variable lead time ÷ variable batch, rounded up at
                    // the dividend's scale. For example, quantity 250, lead time 3 and batch 100,
                    // all at scale 0, give 750 ÷ 100 = 7.5, rounded up to 8.
                    leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty,BigDecimal.ROUND_UP);
                }

                // 计划完工日期=计划开始日期+提前期天数+变动
                int days = leadtime.setScale(0, BigDecimal.ROUND_UP).intValue();
                // Fractional lead times are rounded up to whole days. The days are then passed to
                // the helper that returns the end date, together with the start date, the
                // organisation id (0 when the organisation is empty) and the material attribute.
                Date enddate= PlanOrderHelper.getToWorkDateToDate(days, date,proorpurorg==null? 0:proorpurorg.getLong("id"),materialattr);
                // A null end date is treated as outside the planning calendar: both downstream
                // dates are cleared and the user is told.
                if (enddate == null) {
                    this.getModel().setValue("enddate",  null, rowIndex);
                    this.getModel().setValue("availabledate", null, rowIndex);
                    // 如果计划完工日期为默认计划日历范围之外的日期
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "计划完成日期是默认计划日历范围之外的日期。","PlanOrderDropPlugin_18",
                                    "mpscmm-msplan-formplugin"));
                }else{
                    // This method sets the available date only to clear it; endDateChange derives
                    // it from the end date.
                    this.getModel().setValue("enddate", enddate, rowIndex);
                }

            } else {
                // Reached when the start date precedes the order date or the order date is
                // missing; the start date is written back to its previous value.
                getView().showTipNotification(ResManager.loadKDString("计划开始日期必须大于计划准备日期。","PlanOrderDropPlugin_16","mpscmm-msplan-formplugin"));
                // 设置为原值
                ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "startdate", oldObject, rowIndex);
            }
        }
    }

    /**
     * 计划完成日期修改
     * @param oldObject
     * @param newObject
     * @param propertyValueCDDE
     * @param rowIndex
     */
    private void endDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {

        // The row's start date is read first because every branch below compares the new end date
        // against it.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);
        Date startDate = entryRowEntity.getDate("startdate");
        if (!(newObject instanceof Date)) {
            // Clearing the end date also clears the available date, since setOldValue receives the
            // null new value. A non-date value with a start date present is rejected and reverted;
            // without a start date, nothing happens.
            if(newObject == null){
                ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE,"availabledate", newObject, rowIndex);
            }else if (startDate != null) {
                this.getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。","PlanOrderDropPlugin_19","mpscmm-msplan-formplugin"));
                ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE,"enddate", oldObject, rowIndex);
            }
            return;
        }

        Date enddate = (Date)newObject;

        // 检验完工日期合法性(同一天是允许的)
        DynamicObject entryMaterialPlan = entryRowEntity.getDynamicObject("materialplanid");
        DynamicObject proorpurorg = entryRowEntity.getDynamicObject("proorpurorg");

        // The end date may equal the start date. A missing start date fails this check, and the
        // end date is reverted with a tip.
        if (startDate != null && startDate.compareTo(enddate) <= 0) {
            // 物料
            DynamicObject material = entryRowEntity.getDynamicObject("material");
            // 如果物料为空,则不引起此事件连锁反应
            if (material == null) {
                this.getModel().setValue("availabledate", enddate, rowIndex);
                return;
            }
            if (entryMaterialPlan == null) {
                this.getModel().setValue("availabledate", enddate, rowIndex);
                return;
            }

            // 如果物料属性中是采购件，
            String materialattr = entryMaterialPlan.getString("materialattr");
            // Same calendar rule as for the start date: only non-purchased materials are moved to
            // a working day.
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
                // 如果物料属性中不是采购件(否：判断计划完成日期,如果计划完成日期在计划日历之中,那么不变更，如果计划完成日期早于当前日期,那么取当前活动之后的日期)
                enddate = getRecentWorkDate(enddate);
            }

            // errorsb collects the names of the dates that fell outside the calendar, so one
            // combined tip can be shown at the end.
            StringBuilder errorsb = new StringBuilder();
            boolean errorboolean = false;
            //计划完成日期是默认计划日历范围之外的日期
            if (enddate == null) {
                errorsb.append(ResManager.loadKDString("计划完成日期", "PlanOrderDropPlugin_20", "mpscmm-msplan-formplugin"));
                errorboolean = true;
                // The typed end date is kept when the calendar lookup fails, so the available date
                // can still be derived from it.
                enddate = (Date) newObject;
            }

            //回写计划完成日期
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "enddate", enddate, rowIndex);


            //获取检测提前期,加工后处理时间
            BigDecimal testleadtime = entryMaterialPlan.getBigDecimal("inspectionleadtime");
            // Days from end date to available date = inspection lead time + post-processing time,
            // rounded up. For example, 1.5 + 0.2 = 1.7 becomes 2 days.
            BigDecimal postprocessingtime = entryMaterialPlan.getBigDecimal("postprocessingtime");

            // 检测加工时间
            int days = testleadtime.add(postprocessingtime).setScale(0, BigDecimal.ROUND_UP).intValue();

            // 获取可用日期
            Date inspectionleadtime = PlanOrderHelper.getToWorkDateToLastDate(days, enddate,
                    proorpurorg==null?0:proorpurorg.getLong("id"), materialattr);
            // When the calendar helper returns no available date, the fallback is the later of the
            // end date and the organisation's last known calendar date, plus the days computed
            // above, via PlanOrderHelper.getDate.
            if (inspectionleadtime == null) {
                errorboolean = true;
                // errorsb is not null here; its length shows whether the end date already failed.
                // If it did, the available-date part is joined to it with an enumeration comma.
                if (errorsb != null && errorsb.length() > 0) {
                    errorsb.append(String.format(
                            ResManager.loadKDString("%s可用日期等", "PlanOrderDropPlugin_21","mpscmm-msplan-formplugin"), "、"));
                } else {
                    errorsb.append(ResManager.loadKDString("可用日期", "PlanOrderDropPlugin_22","mpscmm-msplan-formplugin"));
                }

                // 计数可能出现的最后一天
                Date lastDate = PlanOrderHelper.getLastDateToDate(proorpurorg==null? 0:proorpurorg.getLong("id"));
                // 如果完成日期早于计划最晚有效日期
                if (lastDate != null && enddate.compareTo(lastDate) < 0) {
                    // 那么可用日期=已知计划最晚有效日期+提前期天数
                    this.getModel().setValue("availabledate",PlanOrderHelper.getDate(lastDate,days), rowIndex);
                } else {
                    // 那么可用日期=完成日期+提前期天数
                    this.getModel().setValue("availabledate",PlanOrderHelper.getDate(enddate,days), rowIndex);
                }
            }
            else {
                this.getModel().setValue("availabledate",inspectionleadtime, rowIndex);
            }

            // One tip names every date that fell outside the calendar, followed by the common
            // suffix.
            if (errorboolean) {
                errorsb.append(ResManager.loadKDString("是默认计划日历范围之外的日期。", "PlanOrderDropPlugin_23","mpscmm-msplan-formplugin"));
                this.getView().showTipNotification(String.format(errorsb.toString(), proorpurorg));
            }

        } else {
            // Reached when the end date precedes the start date or no start date is set. The end
            // date is reverted, and if there was no previous end date the available date is
            // cleared too.
            this.getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。", "PlanOrderDropPlugin_19","mpscmm-msplan-formplugin"));
            if(oldObject==null){
                ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "availabledate", oldObject, rowIndex);
            }
            ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "enddate", oldObject, rowIndex);
        }

    }

    /**
     * Accepts a typed available date after the material checks. For non-purchased materials it is
     * moved to the nearest working day; if that lookup returns null, the typed value stays as
     * entered.
     */
    private void availableDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {

        // A cleared or non-date available date needs no follow-up, so it returns at once.
        if (!(newObject instanceof Date)) {
            return;
        }

        Date date = (Date)newObject;
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, rowIndex);

        //检验物料信息,汇总分析物料是什么类型的,如果是采购件,那么日期不同步，非采购件判断日期是否为有效日期，如果不是有效日期，那么取有效日期
        DynamicObject material = entryRowEntity.getDynamicObject("material");
        // 如果物料为空,则不引起此事件连锁反应
        if (material == null) {
            return;
        }

        DynamicObject entryMaterialPlan = entryRowEntity.getDynamicObject("materialplanid");
        if (entryMaterialPlan == null) {
            return;
        }

        // 如果物料属性中是采购件，
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            // 如果物料属性中不是采购件(否：判断可用日期,如果可用日期在计划日历之中,那么不变更，如果可用日期早于当前日期,那么取当前活动之后的日期)
            date = getRecentWorkDate(date);
        }

        //可用日期是默认计划日历范围之外的日期时不处理
        if (date != null) {
            //如果可用日期在初始计划日历之中，那么成功赋值
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "availabledate", date, rowIndex);
        }

    }

    /**
     * Returns null for a null date, for an empty supply organisation and for an organisation with
     * no planning calendar, showing a tip in the last two cases. Otherwise the helper picks the
     * nearest working date for that organisation. Callers read null as "outside the calendar".
     */
    private Date getRecentWorkDate(Date date) {

        if (date == null) {
            return null;
        }

        // The organisation comes from the model value "proorpurorg" read without a row index, not
        // from the edited row.
        DynamicObject dept = (DynamicObject)this.getModel().getValue("proorpurorg");

        if (dept == null) {
            //如果因组织为空，无法得到后续的日期参照
            this.getView().showTipNotification(ResManager.loadKDString("请输入供应组织。", "PlanOrderDropPlugin_30","mpscmm-msplan-formplugin"));
            return null;
        }

        Set<Long> calendarIds = PlanOrderHelper.getCalendarIds(dept.getLong("id"));
        if (calendarIds == null || calendarIds.isEmpty()) {
            //输入的组织未设置默认计划日历(提示为:组织[        ]未设置默认计划日历，请先设置默认计划日历。)
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "供应组织“%s”未设置默认计划日历，请先设置默认计划日历。", "PlanOrderDropPlugin_31","mpscmm-msplan-formplugin"), dept.getString("name")));
            return null;
        }
        // 判断计划开始日期,如果计划开始日期在计划日历之中,那么不变更，如果计划开始日期早于当前日期,那么取当前活动之后的日期
        return PlanOrderHelper.getRecentWorkDate(date, dept.getLong("id"));
    }

    /**
     * afterCreateNewData(界面展示前插入新数据)事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Custom parameters: "drop" holds a JSON map keyed by plan order id, "ordertype" is the
        // order type applied to every row, and "proorpurorg" is the organisation id as a numeric
        // string. "msg" is an optional message shown after loading.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String jsonStr = (String)formShowParameter.getCustomParam(DROP);
        String ordertype = (String)formShowParameter.getCustomParam("ordertype");
        String purorg = (String)formShowParameter.getCustomParam("proorpurorg");

        //获取源单下的所有规则
        DynamicObject dropConfigure = PlanOrderHelper.getDropConfigure(Long.valueOf(purorg), this.getPageCache());
        // Rules are looked up before the parameters are checked, so Long.valueOf(purorg) needs a
        // numeric organisation id even when no orders are passed.
        String targetEntity = PlanOrderHelper.getTargetEntityByorderType(ordertype,dropConfigure);
        String entityNumber = this.getEntityNumber();
        // Rules are searched from the plan order entity to the target entity resolved by order
        // type, then filtered by excludeConvertRuleByOrdertype.
        List<ConvertRuleElement> loadRules = BOTPHelper.getRules(entityNumber, targetEntity);
        loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, ordertype);

        String msg =(String)formShowParameter.getCustomParam("msg");
        if (StringUtils.isNotBlank(jsonStr) && StringUtils.isNotBlank(ordertype))
        {
            // Only the map keys are used: each key's string form is parsed as a long id. The bill
            // numbers in the values are ignored in favour of those read from storage.
            Map<?, String> planorderIdBillNo = SerializationUtils.fromJsonString(jsonStr, Map.class);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();

            // Both grids are emptied before reloading so a repeated load leaves no stale rows;
            // beginInit pairs with the endInit below around the batch insert.
            model.deleteEntryData(ENTRY_ENTITY);
            model.deleteEntryData("entryentity1");
            model.beginInit();

            TableValueSetter vs = new TableValueSetter();
            vs.addField("seq");
            vs.addField("id");
            vs.addField("billno");
            vs.addField("ordertype");
            vs.addField("material");
            vs.addField("billstatus");
            vs.addField("org");
            vs.addField("proorpurorg");
            vs.addField("orderdate");
            vs.addField("startdate");
            vs.addField("enddate");
            vs.addField("availabledate");
            vs.addField("materialplanid");
            vs.addField("qty");
            vs.addField("orderqty");
            vs.addField("dropqty");
            vs.addField("endproqty");
            vs.addField("unit");

            Set<Long> planorderIds = new HashSet<>(planorderIdBillNo.size());
            for (Object planorderid : planorderIdBillNo.keySet()) {
                planorderIds.add(Long.valueOf(planorderid.toString()));
            }

            // One query fetches all orders. Rows are numbered from 1 in the order the query
            // returns them, and an id with no stored order produces no row.
            QFilter qFilter = new QFilter("id", "in", planorderIds);
            String selectField = "id,billno,ordertype,material,billstatus,org,proorpurorg,orderdate,startdate,enddate,availabledate,materialplanid,orderqty,dropqty,endproqty,unit,qty,dropstatus";
            DynamicObjectCollection datas = QueryServiceHelper.query(this.getEntityNumber(), selectField, new QFilter[] {qFilter});
            int seq = 1;

            for (DynamicObject map : datas) {
                Long id = Long.valueOf(map.get("id").toString());
                String billno = (String)map.get("billno");

                Object material = map.get("material");
                String billstatus = (String)map.get("billstatus");
                Object org = map.get("org");
                Object proorpurorg = map.get("proorpurorg");

                // A new formatter is created per row, so no SimpleDateFormat instance is shared.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // Missing stored dates default to the current time.
                Date orderdate = map.getDate("orderdate") == null ? new Date() : map.getDate("orderdate");
                Date startdate = map.getDate("startdate") == null ? new Date() : map.getDate("startdate");
                Date enddate = map.getDate("enddate") == null ? new Date() : map.getDate("enddate");
                Date availabledate = map.getDate("availabledate") == null ? new Date() : map.getDate("availabledate");

                // Each date is re-parsed from its toString form. A ParseException is logged, and
                // the dates not yet reassigned keep the values read above.
                try {
                    orderdate = sdf.parse(orderdate.toString());
                    startdate = sdf.parse(startdate.toString());
                    enddate = sdf.parse(enddate.toString());
                    availabledate = sdf.parse(availabledate.toString());
                } catch (ParseException e1) {
                    logger.error("PlanOrderDropPlugin", e1);
                }

                Object materialplanid = map.get("materialplanid");
                BigDecimal orderqty = new BigDecimal(map.get("orderqty").toString());
                BigDecimal dropqty = new BigDecimal(map.get("dropqty").toString());
                // The offered release quantity is what is still open: order quantity minus the
                // quantity already released. For example, 100 ordered and 30 released gives 70.
                // These quantity columns must not be null, because their string forms feed the
                // BigDecimal constructor.
                BigDecimal qty = orderqty.subtract(dropqty);
                BigDecimal endproqty = new BigDecimal(map.get("endproqty").toString());
                Object unit = map.get("unit");

                vs.addRow(new Object[]{seq++, id, billno, ordertype, material, billstatus, org, proorpurorg, orderdate, startdate, enddate, availabledate, materialplanid, qty, orderqty,dropqty,endproqty, unit});
            }

            model.batchCreateNewEntryRow(ENTRY_ENTITY, vs);
            model.endInit();
            this.getView().updateView(ENTRY_ENTITY);

            //放入下拉框
            List<Map<String, Object>> date = getDate(ordertype,Long.valueOf(purorg));
            // The combo is filled with every rule of every drop configuration entry matching the
            // order type; getDate also refreshes the rule-to-configuration cache used at release
            // time.
            setComboEdit(date);

            if (StringUtils.isNotBlank(msg)) {
                this.getView().showMessage(ResManager.loadKDString("提示信息", "PlanOrderDropPlugin_2", "mpscmm-msplan-formplugin"), msg, MessageTypes.Default);
            }
            // When rules exist, the last one in the list becomes the preselected conversion rule,
            // because the loop keeps overwriting ruleId.
            if(loadRules!= null && loadRules.size()>0){
                String ruleId  = null;
                for (ConvertRuleElement loadRule : loadRules) {
                    ruleId =loadRule.getId() ;
                }
                this.getModel().setValue("billtoconfig",ruleId);
            }

        }
    }


    /**
     * After a release, each selected row reads its order quantity, released quantity and status
     * again from storage, so the grid shows the stored values. Orders no longer found are left as
     * they are.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if(StringUtils.equalsIgnoreCase(key, DROP)){
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selects = entryGrid == null ? null : entryGrid.getSelectRows();
            if (selects == null || selects.length == 0) {
                return;
            }

            String entityNumber = getEntityNumber();
            for(int i:selects){
                DynamicObject entry = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
                Long id = entry.getLong("id");
                DynamicObject planOrder = QueryServiceHelper.queryOne(entityNumber,"orderqty,dropqty,billstatus",
                        new QFilter[]{ new QFilter("id", "=", id)});
                if(planOrder !=null ) {
                    BigDecimal dropqty = planOrder.getBigDecimal("dropqty");
                    BigDecimal orderqty = planOrder.getBigDecimal("orderqty");
                    String billstatus = planOrder.getString("billstatus");
                    this.getModel().setValue("dropqty",dropqty,i);
                    this.getModel().setValue("orderqty",orderqty, i);
                    this.getModel().setValue("billstatus",billstatus, i);
                }
            }
        }
    }
    /**
     * Builds the combo entries (rule id and localized name) from the organisation's drop
     * configurations. For each configuration entry with the same order type, the convert rules to
     * its target bill are collected, and each rule id is mapped to its configuration id.
     */
    private List<Map<String, Object>> getDate(String orderType, Long purorg) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<Object, DynamicObject> dropConfigures = PlanOrderHelper.getDropConfigures(purorg);
        String entityNumber = this.getEntityNumber();

        Map<String, String> ruleByDropConfigureMap = Maps.newHashMapWithExpectedSize(dropConfigures.size());
        for (DynamicObject dropConfigure : dropConfigures.values()) {

            DynamicObjectCollection entrys = dropConfigure.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                String dataorderType = entry.getString("ordertype");
                // A null orderType argument matches no entry, which leaves the list and the cache
                // map empty.
                if (dataorderType.equals(orderType)) {
                    String targetEntity = entry.getDynamicObject("targetbill").getPkValue().toString();
                    List<ConvertRuleElement> loadRules = BOTPHelper.getRules(entityNumber, targetEntity);
                    loadRules = BOTPHelper.excludeConvertRuleByOrdertype(loadRules, orderType);
                    if (loadRules == null || loadRules.isEmpty()) {
                        continue;
                    }

                    for (ConvertRuleElement rule : loadRules) {
                        Map<String, Object> map = new HashMap<>();

                        String id = rule.getId();
                        // If one rule is reachable from several configurations, the configuration
                        // processed last wins in the map, and the rule appears once per
                        // configuration in the returned list.
                        ruleByDropConfigureMap.put(id, dropConfigure.getPkValue().toString());
                        String name = rule.getName().getLocaleValue();
                        map.put("id", id);
                        map.put("name", name);
                        list.add(map);
                    }
                }
            }
        }
        // Each rule id becomes its own page-cache key; allDropData reads it back to find the drop
        // configuration.
        this.getPageCache().put(ruleByDropConfigureMap);
        return list;
    }

    /**
     * Replaces the combo's items with one item per distinct rule id.
     */
    private void setComboEdit(List<Map<String, Object>> dataList) {
        ComboEdit combo = this.getView().getControl(BILLTOCONFIG);
        setComboValue(combo, setComboItems(dataList));
    }

    private void setComboValue(ComboEdit comboEdit, Map<String, LocaleString> value) {
        List<ComboItem> comboItems = new ArrayList<>(value.size());

        for (Map.Entry<String, LocaleString> entry : value.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Keys by rule id, so duplicates from getDate collapse into one entry whose caption is the
     * last name seen. HashMap iteration order is unspecified, so the combo order need not follow
     * the list.
     */
    private Map<String, LocaleString> setComboItems(List<Map<String, Object>> list) {
        Map<String, LocaleString> comboItems =new HashMap<>();
        if (list !=null){
            for (Map<String, Object> map : list) {
                String id=(String)map.get("id");
                String fName=(String)map.get("name");
                comboItems.put(id, new LocaleString(fName));
            }
        }
        return comboItems;
    }
    /**
     * Falls back to "mrp_planorder" when the caller passed no entity number. The same value is
     * used for rule lookups, the order queries and the parameters handed to the batch form.
     */
    private String getEntityNumber() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entitynumber = (String)formShowParameter.getCustomParam("entitynumber");
        if (StringUtils.isBlank(entitynumber)) {
            entitynumber = "mrp_planorder";
        }
        return entitynumber;
    }
}
