/*
 * Edit-form plugin for a plan program bill. It keeps the demand, supply and order-conversion grids
 * in step with the selected demand and supply models, checks the bill before save or submit, and
 * drives several pickers. Choosing a model clears its grid and rebuilds it from enabled resource
 * data config records. Loading a saved draft, a copy, or an undone submit or audit re-queries
 * those records and merges changes into the existing rows. The supply grid's source bills are
 * mirrored in the rearentryentity grid, one row per distinct bill. Field and condition pickers on
 * the plan demand grid return their results through closedCallBack. F7 hooks narrow or block
 * lookups by the demand org on the same row. Many keys are probed with hasProperty first, so the
 * plugin also runs on forms that lack some of these fields.
 */
package kd.mpscmm.msplan.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.colsAssist.DemandSelectStrategy;
import kd.mpscmm.common.colsAssist.IColsSelectStrategy;
import kd.mpscmm.common.colsAssist.MetaHelper;
import kd.mpscmm.common.enums.ElementTypeEnum;
import kd.mpscmm.common.util.MetaDataUtil;
import kd.mpscmm.msplan.business.helper.PlanProgramHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划方案编辑页面插件
 *
 */
public class PlanProgramEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * 资源数据维护配置
     */
    private final static String MRP_RESOURCE_DATA_CONFIG = "mrp_resource_dataconfig";
    /**
     * Form id of the column-tree dialog that clickPlanFieldSelect opens for picking a demand
     * field.
     */
    private final static String FORM_ID = "mrp_colstree_select";
    /**
     * Custom parameter key under which the built field tree is handed to that dialog.
     */
    private final static String TREE_NODES = "p_jsontree";
    private final static String TREE = "tree";
    private static final String TABAP = "tabap";

    private static final String RELATIVETRANSFER="relativetransfer";
    /**
     * Passed with SUPPLY_ID to MetaDataUtil.getEntityList; the two returned entity lists bound the
     * source and destination bills offered by the relative transfer F7.
     */
    private static final String DEMAND_ID = "0P89LIWGDWP7";
    private static final String SUPPLY_ID = "0P88ZX8KL8P3";
    
    /**
     * List form opened in view mode by the MRP button.
     */
    private final static String MRP_COOPERATE_PARAM = "mrp_cooperate_param";
    
    private static final String BUTTON_MRP = "buttonmrp";
    
    /**
     * Header field that holds the plan program type; it is filled as a char, 'A' or 'B', by
     * setDefaultType.
     */
    private static final String TYPE = "type";

    /**
     * Only new bills get a default type; bills that are loaded or copied keep their stored value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //设定默认值
        setDefaultType();
    }
    
    /**
     * Type 'A' applies when the form is opened from the app with id "mrp" (exact case) or when the
     * entity is mrp_cps_planpro. Every other context gets 'B'. For example, the same plugin opened
     * from another app on a different entity yields 'B'.
     */
    private void setDefaultType(){
        String appId = this.getView().getFormShowParameter().getAppId();
        if("mrp".equals(appId)){
            this.getModel().setValue(TYPE, 'A');
        }else if("mrp_cps_planpro".equals(this.getView().getEntityId())){
            this.getModel().setValue(TYPE, 'A');
        }else{
            this.getModel().setValue(TYPE, 'B');
        }
    }
    
    /**
     * Trims and checks the bill on save and submit only. Either check can cancel the operation,
     * and both can show a tip in the same pass, because the second check runs even after the first
     * has cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Rows whose key base-data field is empty are dropped from each of the three grids before
        // saving, so blank rows never reach the stored bill.
        if (args.getSource() instanceof Save || args.getSource() instanceof Submit) {
            //移除空行
            removeEmptyEntityEntry("entryentity", "entrydemandsrc");

            removeEmptyEntityEntry("scentryentity", "entrysupplyres");

            removeEmptyEntityEntry("rearentryentity", "entryentitytype");

            //移除多余基础资料值
            IDataModel model = getModel();
            // Removes plan tags whose base-data records no longer exist, so the save does not
            // carry references to deleted tags.
            reMoveIsNotExistValue(model);
            
            String outDate = (String) model.getValue("outofdate");

            // Out-of-date mode "2" means a specific overdue period is used, so the day value
            // becomes mandatory. propertyChanged also marks the field as required in this mode.
            if ("2".equals(outDate) && model.getValue("day") == null) {
                getView().showTipNotification(
                    ResManager.loadKDString("请填写需求参数页签下指定拖期期间的值。", "PlanProgramEdit_0", "mpscmm-msplan-formplugin", new Object[0]));

                args.setCancel(true);
            }
            
            String appId = this.getView().getFormShowParameter().getAppId();
            // The stock-level check applies only outside the MRP contexts that setDefaultType
            // treats as type 'A'. This test uses equalsIgnoreCase on the app id, while
            // setDefaultType compares it exactly.
            if(!"mrp".equalsIgnoreCase(appId) && !"mrp_cps_planpro".equals(this.getView().getEntityId())){
                DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
                //该字段不一定存在，这里判断一下
                boolean hasHiloinv = properties.containsKey("hiloinv");
                if(hasHiloinv){
                    boolean isreorderpoint = (boolean)model.getValue("isreorderpoint");
                    boolean hiloinv = (boolean)model.getValue("hiloinv");
                    // A stock level (invlevel) is required when either the reorder point option or
                    // the hiloinv option is switched on.
                    boolean show = isreorderpoint || hiloinv;
                    if(show){
                        Object invlevel = model.getValue("invlevel");
                        if(invlevel == null){
                            getView().showTipNotification(
                                    ResManager.loadKDString("请填写库存水位。", "PlanProgramEdit_1", "mpscmm-msplan-formplugin", new Object[0]));

                                args.setCancel(true);
                        }
                    }
                }
            }
           
        }
    }

    /**
     * Keeps only the tags still present in mpdm_plantag. It reads the tag ids from the
     * multi-select collection, queries which of them exist, reuses the same list to hold the
     * surviving ids, and drops the other entries in place. For example, tags [5, 7, 9] where 7 was
     * deleted become [5, 9].
     */
    private void reMoveIsNotExistValue(IDataModel model) {
        if(!hasProperty("plantags")){
            return;
        }
        MulBasedataDynamicObjectCollection plantags = (MulBasedataDynamicObjectCollection) model.getValue("plantags");

        List<Long> list = new ArrayList<>(plantags.size());
        for (DynamicObject dynamicObject : plantags) {
            // In a multi-select base-data collection each element is a link row, and the
            // referenced tag id is held in fbasedataid_id rather than in the element's own id.
            list.add(dynamicObject.getLong("fbasedataid_id"));
        }
        DynamicObjectCollection query =
            QueryServiceHelper.query("mpdm_plantag", "id", new QFilter[]{new QFilter("id", "in", list)});
        list.clear();
        for (DynamicObject dynamicObject : query) {
            list.add(dynamicObject.getLong("id"));
        }
        plantags.removeIf(next -> !list.contains(next.getLong("fbasedataid_id")));
        this.getView().updateView("plantags");
    }

    /**
     * Removes every row of entryKey whose property value is null. It does nothing when either key
     * is missing from this form.
     */
    private void removeEmptyEntityEntry(String entryKey, String property) {
        if(!hasProperty(entryKey) || !hasProperty(property)){
        	return;
        }
        
        IDataModel model = getModel();
        IFormView view = getView();
        // The indexes are collected in ascending order and then deleted in a single call, so the
        // deletion does not shift the rows still being scanned.
        List<Integer> list = new ArrayList<>(16);
        for (int i = 0; i < model.getEntryRowCount(entryKey); i++) {
            DynamicObject e = model.getEntryRowEntity(entryKey, i);
            // 业务主体
            if (e.get(property) == null) {
                list.add(i);
            }
        }
        if (!list.isEmpty()) {
            // The view is refreshed only when rows were actually removed.
            model.deleteEntryRows(entryKey, list.stream().mapToInt(Integer::intValue).toArray());
            view.updateView(entryKey);
        }
    }

    /**
     * A single property change can cover several rows, so the public handler resolves the property
     * name once and passes each ChangeData to the private overload with its own row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        if (event == null) {
            return;
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (StringUtils.isEmpty(propertyName)) {
            return;
        }

        ChangeData[] changeDatas = event.getChangeSet();

        for (ChangeData changeData : changeDatas) {
            propertyChanged(changeData, propertyName);
        }
    }

    /**
     * Reacts only when the value really changed. If either side is null the change always counts;
     * otherwise the string forms are compared without regard to case, so re-entering the same
     * value does nothing.
     */
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        int rowIndex = changeData.getRowIndex();

        if (oldObject == null || newObject == null || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            //需求模型，供应模型
            if (StringUtils.equalsIgnoreCase(propertyName, "demandmodel")
                || StringUtils.equalsIgnoreCase(propertyName, "supplymodel")) {
                // Both model fields go through modelChange, which either clears the related grid
                // or rebuilds it from the new model.
                modelChange(propertyName, newObject);
            } else if (StringUtils.equalsIgnoreCase(propertyName, "entrydemandorg")) {
                //组织参数页签，需求组织变更
                demandOrgChange(newObject, rowIndex);
            } else if (StringUtils.equalsIgnoreCase(propertyName, "outofdate")) {
                // 是否需要指定拖期期间
                String outDate = (String) getModel().getValue("outofdate");

                // The day field is only made mandatory here; choosing another out-of-date value
                // does not make it optional again.
                if ("2".equals(outDate) && getControl("day") != null) {
                    DecimalEdit  decimal = (DecimalEdit) getControl("day");
                    decimal.setMustInput(true);
                }
            }
        }
    }

    /**
     * Status "A" with a positive primary key is a draft that has already been saved. Only such
     * bills re-sync their grids with the current model configuration when the form is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        String status = DynamicObjDataUtil.getDataModelStringData(model, "status");
        Long id = DynamicObjDataUtil.getDynamicObjectPK(model.getDataEntity());
        //草稿状态下、加载已缓存资源数据配置实体
        if (StringUtils.equalsIgnoreCase("A", status) && id > 0L) {
            loadModelData();
        }
    }

    /**
     * A copied bill always re-syncs, because the model configuration may have changed since the
     * source bill was saved.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        loadModelData();
    }

    /**
     * After a successful unsubmit or unaudit the bill becomes editable again, so its grids are
     * re-synced with the model configuration at that point.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        //撤销提交、撤销审核
        if ((StringUtils.equalsIgnoreCase(key, "unsubmit") || StringUtils.equalsIgnoreCase(key, "unaudit"))
            && result != null && result.isSuccess()) {
            loadModelData();
        }
    }

    /**
     * 加载页面模型数据
     */
    private void loadModelData() {
        // Merges the current resource data configs into the existing grids instead of rebuilding
        // them. For each model the query leaves out configs whose (id, source bill) pair already
        // matches a row. dealWithResData then updates rows whose config changed source bill, and
        // whatever remains is appended as new rows. The flag records whether anything changed,
        // which decides the rear-grid sync and the reload tip.
        DynamicObject demandModel = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "demandmodel");
        DynamicObject supplyModel = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "supplymodel");
        DynamicObjectCollection resDataConfigs = null;
        boolean flag = false;
        if (demandModel != null) {
            resDataConfigs = getResourceDataConfig(demandModel == null ? Long.valueOf(0L) : demandModel.getPkValue(), getResDataFilter("entryentity"));

            flag = dealWithResData(resDataConfigs, "entryentity");
        }
        if (resDataConfigs != null && !resDataConfigs.isEmpty()) {
            // No rear key is passed for the demand grid, so batchCreateEntrys builds rear rows for
            // it but never writes them.
            batchCreateEntrys("entryentity", "", "entrydemandsrc", "resourceregister", resDataConfigs);
            flag = true;
        }
        DynamicObjectCollection supResDataConfigs = null;
        if (supplyModel != null) {
            supResDataConfigs = getResourceDataConfig(supplyModel == null ? Long.valueOf(0L) : supplyModel.getPkValue(), getResDataFilter("scentryentity"));

            // The OR keeps the flag true when the demand pass already changed something, even if
            // the supply pass changes nothing.
            flag = dealWithResData(supResDataConfigs, "scentryentity") || flag;
        }
        if (supResDataConfigs != null && !supResDataConfigs.isEmpty()) {
            // Appended supply rows also add rear rows, but only for source bills that have no rear
            // row yet.
            batchCreateEntrys("scentryentity", "rearentryentity", "entrysupplyres", "resourceregisters", supResDataConfigs);
            flag = true;
        }

        if (flag) {
            //供应参数-订单转换-设置值
            if (hasRearEntryEntity()) {
                //获取供应参数分录中的值
                DynamicObjectCollection srEntrys = getModel().getEntryEntity("scentryentity");
                // A LinkedHashSet keeps the supply grid's order and removes duplicates, so each
                // distinct supply source bill is expected once in the rear grid.
                Set<Object> bills = new LinkedHashSet<>();
                for (DynamicObject srEntry : srEntrys) {
                    DynamicObject spRes = srEntry.getDynamicObject("entrysupplyres");
                    if (spRes != null) {
                        bills.add(spRes.getPkValue());
                    }
                }
                //删除重复的值
                int size = getModel().getEntryRowCount("rearentryentity");
                List<Integer> deleteIdxs = new ArrayList<>(2);
                for (int i = 0; i < size; i++) {
                    DynamicObject rearEntry = getModel().getEntryRowEntity("rearentryentity", i);
                    DynamicObject spRes = rearEntry.getDynamicObject("entryentitytype");
                    //如果供应参数分录无此值
                    if (spRes != null && !bills.remove(spRes.getPkValue())) {
                        deleteIdxs.add(i);
                    }
                }
                // Stale rear rows are reused for missing bills before any row is deleted. For
                // example, supply {A, B, C} with rear rows [A, X] gives bills {B, C} and
                // deleteIdxs [1]. Row 1 becomes B, and C is appended later with seq 3.
                if (!bills.isEmpty() && !deleteIdxs.isEmpty()) {
                    Iterator<Object> billIts = bills.iterator();
                    Iterator<Integer> delIts = deleteIdxs.listIterator();
                    while (billIts.hasNext() && delIts.hasNext()) {
                        Object bill = billIts.next();
                        Integer idx = delIts.next();
                        // Each pair is removed from both collections, so the later steps only
                        // delete rows that were not reused and only append bills that were not
                        // placed.
                        billIts.remove();
                        delIts.remove();
                        getModel().setValue("entryentitytype", bill, idx);
                        // The real-balance bill takes an empty result type, while other bills keep
                        // the "0,1,2" result type on new rows. A reused row is cleared only in the
                        // real-balance case.
                        if("im_inv_realbalance".equals(bill)){
                            getModel().setValue("resulttype", "", idx);
                        }
                    }
                }

                if (!deleteIdxs.isEmpty()) {
                    getModel().deleteEntryRows("rearentryentity", deleteIdxs.stream().mapToInt(Integer::valueOf).toArray());
                }
                if (!bills.isEmpty()) {
                    // Appended rows continue the seq numbering after the current last row. The row
                    // count is read again because rows were deleted just before.
                    size = getModel().getEntryRowCount("rearentryentity");
                    IFormView fv = getView();
                    AbstractFormDataModel model = (AbstractFormDataModel) getModel();
                    // Init mode wraps the batch insert so that the written values do not set off
                    // change handling before the view is refreshed.
                    model.beginInit();
                    TableValueSetter vsRear = new TableValueSetter();
                    vsRear.addField("seq");
                    vsRear.addField("entryentitytype");
                    vsRear.addField("resulttype");
                    for (Object srcbill : bills) {
                        if(!"im_inv_realbalance".equals(srcbill)){
                            vsRear.addRow(new Object[]{++size, srcbill, "0,1,2"});
                        }else{
                            vsRear.addRow(new Object[]{++size, srcbill, ""});
                        }
                    }
                    model.batchCreateNewEntryRow("rearentryentity", vsRear);
                    model.endInit();
                    fv.updateView("rearentryentity");
                }
            }

            this.getView().showTipNotification(
                ResManager.loadKDString("需求参数、供应参数已重新加载模型，请重新保存数据。", "PlanProgramEdit_2", "mpscmm-msplan-formplugin", new Object[0]));
        }

    }

    /**
     * Builds a filter that leaves out configs already matching a row. For each row that has both a
     * source bill and a config, it adds "id differs OR source bill differs", and these conditions
     * are combined with AND. It returns null for a blank key or when no row is complete, and the
     * query then applies no such filter.
     */
    private QFilter getResDataFilter(String entryKey) {
        if (StringUtils.isBlank(entryKey)) {
            return null;
        }
        String fieldKey = StringUtils.equalsIgnoreCase("entryentity", entryKey)? "entrydemandsrc"
                : "entrysupplyres";
        String dataFieldKey = StringUtils.equalsIgnoreCase("entryentity", entryKey) ? "resourceregister"
                : "resourceregisters";
        DynamicObjectCollection entrys = getModel().getEntryEntity(entryKey);
        QFilter qFilter = null;
        for (DynamicObject entry : entrys) {
            DynamicObject srcBill = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, fieldKey);
            DynamicObject dataRes = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, dataFieldKey);
            if (srcBill == null || dataRes == null) {
                continue;
            }
            // A config is left out only when both its id and its source bill equal those of some
            // row. A config whose source bill changed still passes, so dealWithResData can update
            // that row.
            QFilter newQFilter = new QFilter("id", "!=", dataRes.getPkValue()).or(new QFilter("billfieldtransfer.srcbill","!=",srcBill.getPkValue()));
            if (qFilter == null) {
                qFilter = newQFilter;
            } else {
                qFilter.and(newQFilter);
            }
        }

        return qFilter;
    }

    /**
     * Matches each grid row to the config with the same id as the row's config reference. On a
     * match it writes the config's source bill into the row and removes the config from the
     * collection, so only unmatched configs are left for appending. It returns true when at least
     * one row was updated.
     */
    protected boolean dealWithResData(DynamicObjectCollection resDataConfigs, String entryKey) {

        String fieldKey = "";
        String dataFieldKey = "";
        boolean flag = false;

        if (StringUtils.equalsIgnoreCase("entryentity", entryKey)) {
            fieldKey = "entrydemandsrc";
            dataFieldKey = "resourceregister";
        } else {
            fieldKey = "entrysupplyres";
            dataFieldKey = "resourceregisters";
        }
        int size = getModel().getEntryRowCount(entryKey);
        for (int i = 0; i < size; i++) {
            DynamicObject entry = getModel().getEntryRowEntity(entryKey, i);
            DynamicObject resourceRegister =
                DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, dataFieldKey);

            // Rows without a config reference get id 0L, which is compared with each config id.
            Long resId = resourceRegister == null ? 0L: resourceRegister.getLong("id");
            Iterator<DynamicObject> iterable = resDataConfigs.iterator();
            while (iterable.hasNext()) {
                DynamicObject data = iterable.next();

                Object srcbill = data.get("srcbill");
                //过滤不存在的实体
                if (!PlanProgramHelper.entityObjectIsExist(srcbill)) {
                    iterable.remove();
                    continue;
                }
                Long newResId = data.getLong("id");
                if (resId.equals(newResId)) {
                    getModel().setValue(fieldKey, srcbill, i);
                    flag = true;
                    iterable.remove();
                    // A row is matched to at most one config, and the first match ends the scan
                    // for that row.
                    break;
                }
            }
        }

        return flag;
    }

    /**
     * A negative row index (no entry row) is ignored. The two optional fields are cleared only
     * where this form defines them.
     */
    private void demandOrgChange(Object newObject, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        getModel().setValue("entryinvstrategy", null, rowIndex);
        if(hasProperty("entrysupplynet")){
            getModel().setValue("entrysupplynet", null, rowIndex);
        }
        if(hasProperty("entryplanscope")){
            getModel().setValue("entryplanscope", null, rowIndex);
        }
    }

    /**
     * The demand model controls entryentity and also rewrites the plan demand grid. The supply
     * model controls scentryentity together with its mirror grid, rearentryentity.
     */
    private void modelChange(String propertyName, Object newObject) {
        String entryKey = "";
        String rearEntryKey = "";
        if (StringUtils.equalsIgnoreCase("demandmodel", propertyName)) {
            entryKey = "entryentity";
            //需求模型联动修改计划需求
            writePlanDemandEntity(newObject);
            
        } else {
            entryKey = "scentryentity";
            rearEntryKey = "rearentryentity";
        }
        // Any value that is not a DynamicObject, such as a cleared field, just empties the grids.
        // Otherwise the grids are cleared and rebuilt from the new model.
        if (!(newObject instanceof DynamicObject)) {
            deleteEntryDate(entryKey, rearEntryKey);
        } else {

            DynamicObject resRegistConfig = (DynamicObject) newObject;
            createEntry(propertyName, entryKey, rearEntryKey, resRegistConfig);
        }
    }

    /**
     * Each grid is cleared only when its key is non-blank and present on this form.
     */
    private void deleteEntryDate(String entryKey, String rearEntryKey) {
        if (StringUtils.isNotBlank(entryKey) && hasProperty(entryKey)) {
            getModel().deleteEntryData(entryKey);
        }
        if (StringUtils.isNotBlank(rearEntryKey)) {
            delRearEntry(rearEntryKey);
        }
    }

    /**
     * Returns whether the form's main entity defines the field or grid key. This is the guard used
     * across the plugin for keys that only some form variants carry.
     */
    private boolean hasProperty(String prop) {
        IDataModel model = getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        IDataEntityProperty property = dataEntityType.findProperty(prop);
        return property != null;
    }

    protected void delRearEntry(String rearEntryKey) {
        if (hasProperty(rearEntryKey)) {
            getModel().deleteEntryData(rearEntryKey);
        }
    }

    /**
     * 获取资源数据维护配置数据
     * @param resRegistId 资源登记配置Id
     */
    private DynamicObjectCollection getResourceDataConfig(Object resRegistId, QFilter qFilter) {
        // Selects enabled configs that belong to the given model's id. The
        // billfieldtransfer.srcbill column is aliased to srcbill so the rows can be read with
        // get("srcbill").
        QFilter qFilterId = new QFilter("cgnumber", "=", resRegistId);
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        String selectProPerty = "id,billfieldtransfer.srcbill srcbill";
        QFilter[] qFilters;
        if (qFilter == null) {
            qFilters = new QFilter[]{qFilterId, qFilterEnable};
        } else {
            qFilters = new QFilter[]{qFilterId, qFilterEnable, qFilter};
        }
        return QueryServiceHelper.query(MRP_RESOURCE_DATA_CONFIG, selectProPerty, qFilters);
    }

    /**
     * Fully rebuilds the grids for a newly chosen model. The old rows are cleared first, so the
     * rear-bill set read by initVs starts empty for the supply side and each distinct source bill
     * gets a single rear row.
     */
    private void createEntry(String propertyName, String entryKey, String rearEntryKey,
                             DynamicObject resRegistConfig) {

        deleteEntryDate(entryKey, rearEntryKey);
        String fieldKey = StringUtils.equalsIgnoreCase("demandmodel", propertyName) ? "entrydemandsrc"
                : "entrysupplyres";
        String dataFieldKey = StringUtils.equalsIgnoreCase("demandmodel", propertyName) ? "resourceregister"
                : "resourceregisters";
        DynamicObjectCollection resDataConfigs = getResourceDataConfig(resRegistConfig == null ? Long.valueOf(0L) : resRegistConfig.getPkValue(), null);
        if (resDataConfigs == null || resDataConfigs.isEmpty()) {
            return;
        }

        batchCreateEntrys(entryKey, rearEntryKey, fieldKey, dataFieldKey, resDataConfigs);
    }

    /**
     * Fills both value setters from the configs. Every config with an existing source entity gives
     * a main-grid row. A rear row is added only when the bill is not yet in the rear grid or
     * earlier in this batch.
     */
    private void initVs(TableValueSetter vs, TableValueSetter vsRear, String fieldKey, String dataFieldKey,
                        DynamicObjectCollection resDataConfigs) {
        vs.addField("seq");
        vs.addField(fieldKey);
        vs.addField(dataFieldKey);

        vsRear.addField("seq");
        vsRear.addField("entryentitytype");
        vsRear.addField("resulttype");

        Set<Object> bills = getRearEntryBillEntity();

        for (int i = 0; i < resDataConfigs.size(); i++) {
            DynamicObject resDataConfig = resDataConfigs.get(i);
            Object srcbill = resDataConfig.get("srcbill");
            if (srcbill == null || !PlanProgramHelper.entityObjectIsExist(srcbill)) {
                continue;
            }
            // seq is the config's position plus one, so skipped configs leave gaps. For example,
            // configs at positions 0 and 2 with position 1 skipped give seq 1 and 3.
            vs.addRow(new Object[]{(i + 1), srcbill, resDataConfig.get("id")});

            if (bills.add(srcbill)) {
                if(!"im_inv_realbalance".equals(srcbill)){
                    vsRear.addRow(new Object[]{(i + 1), srcbill, "0,1,2"});
                }else{
                    vsRear.addRow(new Object[]{(i + 1), srcbill, ""});
                }
            }
        }
    }

    /**
     * Collects the primary keys of the bills already in the rear grid. The result is empty when
     * the form has no rear grid.
     */
    private Set<Object> getRearEntryBillEntity() {

        Set<Object> bills = new HashSet<>(0);
        if (hasRearEntryEntity()) {
            DynamicObjectCollection entrys = getModel().getEntryEntity("rearentryentity");
            bills = new HashSet<>(entrys.size());
            for (DynamicObject entry : entrys) {
                DynamicObject src = entry.getDynamicObject("entryentitytype");
                if (src != null) {
                    bills.add(src.getPkValue());
                }
            }
        }
        return bills;
    }

    protected boolean hasRearEntryEntity() {
        return hasProperty("rearentryentity");
    }

    /**
     * Writes the main grid, and the rear grid when rearEntryKey is non-blank and present, in one
     * init-mode block. Only then are the affected grids refreshed. Rows are appended after any
     * rows already in the grids.
     */
    private void batchCreateEntrys(String entryKey, String rearEntryKey, String fieldKey, String dataFieldKey, DynamicObjectCollection resDataConfigs) {
        IFormView fv = getView();
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        TableValueSetter vsRear = new TableValueSetter();
        initVs(vs, vsRear, fieldKey, dataFieldKey, resDataConfigs);
        model.batchCreateNewEntryRow(entryKey, vs);
        boolean hasRear = hasProperty(rearEntryKey);
        if (StringUtils.isNotBlank(rearEntryKey) && hasRear) {
            createRearEntry(rearEntryKey, vsRear);
        }
        model.endInit();
        fv.updateView(entryKey);
        if (StringUtils.isNotBlank(rearEntryKey) && hasRear) {
            fv.updateView(rearEntryKey);
        }
    }

    protected void createRearEntry(String rearEntryKey, TableValueSetter vsRear) {
        if(hasProperty(rearEntryKey)){
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            model.batchCreateNewEntryRow(rearEntryKey, vsRear);
        }
    }
    
    /**
     * Overridable hook that takes the new demand model value; this plugin does nothing in it.
     */
    protected void writeDemandEntity(Object newObject) {
    }

    /**
     * The plan demand grid follows the demand model's business entity; a cleared model sets it to
     * null. The field selection and the run condition on each row are cleared because they
     * referred to the previous entity's fields.
     */
    private void writePlanDemandEntity(Object newObject) {
        DynamicObject resRegistConfig = (newObject instanceof DynamicObject) ? (DynamicObject)newObject : null;
        DynamicObject businessentity = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(resRegistConfig, "businessentity");
        //设置计划需求页签值
        int count = getModel().getEntryRowCount("pentryentity");
        for (int i = 0; i < count; i++) {
            getModel().setValue("pentrydemandentity", businessentity, i);
            getModel().setValue("pentrydemandlogo", null, i);
            getModel().setValue("pentrydemandname", null, i);
            
            getModel().setValue("pentryfruncondition", null, i);
            getModel().setValue("pentryfrunconditiondesc", null, i);
        }
    }
    
    /**
     * Each F7 listener is added only when that control exists on this form. All of them route to
     * beforeF7Select, which tells them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("entrydemandname"); // 字段按钮注册点击事件
        this.addClickListeners("entryfrunconditiondesc");// 业务单据的选择按钮注册点击事件
        this.addClickListeners(BUTTON_MRP);
        this.addClickListeners("pentrydemandname");
        this.addClickListeners("pentryfrunconditiondesc");
        
        BasedataEdit demandOrg = (BasedataEdit) getControl("entrydemandorg");
        if (demandOrg != null) {
            demandOrg.addBeforeF7SelectListener(this);
        }

        BasedataEdit invStr = (BasedataEdit) getControl("entryinvstrategy");
        if (invStr != null) {
            invStr.addBeforeF7SelectListener(this);
        }
        BasedataEdit supNet = (BasedataEdit) getControl("entrysupplynet");
        if (supNet != null) {
            supNet.addBeforeF7SelectListener(this);
        }
        BasedataEdit relativetransfer = (BasedataEdit) getControl(RELATIVETRANSFER);
        if (relativetransfer != null) {
        	relativetransfer.addBeforeF7SelectListener(this);
        }
        BasedataEdit planScope = (BasedataEdit) getControl("entryplanscope");
        if (planScope != null) {
        	planScope.addBeforeF7SelectListener(this);
        }
        //供应组织
        BasedataEdit entryproorpurorg = (BasedataEdit) getControl("entryproorpurorg");
        if (entryproorpurorg != null) {
        	entryproorpurorg.addBeforeF7SelectListener(this);
        }
    }

    protected void clickFieldSelect(String key){
        //do nothing
    }

    /**
     * Opens the field picker for the current plan demand row. The row's element type chooses which
     * kinds of fields the tree offers, as worked out in getRequireBillCols. Without a business
     * entity the user is told to fill the demand model first.
     */
    private void clickPlanFieldSelect(String key) {
        int row = getModel().getEntryCurrentRowIndex("pentryentity");
        if (row < 0) {
            return;
        }

        DynamicObject entity = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "pentrydemandentity", row);
        String elementType = DynamicObjDataUtil.getDataModelStringData(getModel(), "pentryelementtype", row);

        MainEntityType mainEntityType = ControlUtil.getMainEntityType(entity);
        if (mainEntityType == null) {
            getView().showTipNotification(
                ResManager.loadKDString("业务实体为空，请先填写需求参数-需求模型字段。", "PlanProgramEdit_3", "mpscmm-msplan-formplugin", new Object[0]));

            return;
        }
        TreeNode nodes = getRequireBillCols(elementType, mainEntityType);

        ControlUtil.showEntityFieldForm(nodes, FORM_ID, TREE_NODES, key, this.getView(), this);

    }
    
    protected void clickFunction(String key){

        //do nothing
    }
    
    /**
     * Opens the condition editor for the current plan demand row. It passes the stored condition
     * JSON so it can be edited, and a tree of all the entity's fields, because a blank element
     * type selects the default strategy.
     */
    private void clickPlanFunction(String key){
        int row = getModel().getEntryCurrentRowIndex("pentryentity");
        if (row < 0) {
            return;
        }

        String conditionJson = DynamicObjDataUtil.getDataModelStringData(getModel(), "pentryfruncondition_tag", row);
        DynamicObject entity = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "pentrydemandentity", row);
        MainEntityType mainType = ControlUtil.getMainEntityType(entity);
        if (mainType == null) {

            getView().showTipNotification(
                ResManager.loadKDString("业务实体为空，请先填写需求参数-需求模型字段。", "PlanProgramEdit_3", "mpscmm-msplan-formplugin", new Object[0]));

            return;
        }
      
        TreeNode billTreeNode = getRequireBillCols("", mainType);
        String fldNodes = SerializationUtils.toJsonString(billTreeNode);
        showConditionForm(conditionJson, mainType.getName(), false, fldNodes, key);

    }

    /**
     * The control key is lower-cased before it is compared, so the checks below do not depend on
     * how the key is cased.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if (StringUtils.equalsIgnoreCase(key, "pentrydemandname")) {
            //需求字段选择
            clickPlanFieldSelect(key);
        } else if (StringUtils.equalsIgnoreCase(key, "pentryfrunconditiondesc")){
            //需求函数选择
            clickPlanFunction(key);
        } else if (StringUtils.equalsIgnoreCase(key, BUTTON_MRP)) {
			clickMRPParam();
		}
    }
    
    /**
     * Shows the cooperation parameter list in view status on a new main tab.
     */
    private void clickMRPParam() {
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(MRP_COOPERATE_PARAM, true, 0, false);
		listShowParameter.setStatus(OperationStatus.VIEW);
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		IFormView fv = this.getView();
		if (fv != null) {
			fv.showForm(listShowParameter);
		}
	}

    /**
     * Opens botp_condition as a modal. The CloseCallBack carries sourceCtrlKey as its action id,
     * which lets closedCallBack route the result back to the function handler.
     */
    private void showConditionForm(String conditionJson, String entityNumber, boolean onlyHeadFields, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("onlyheadfield", String.valueOf(onlyHeadFields));
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Picks the column strategy by element type. A blank type or an unknown value keeps the
     * default DemandSelectStrategy. Quantity, date and entity types each limit the tree to one
     * kind of property; for example, a quantity type offers only QtyProp fields.
     */
    private TreeNode getRequireBillCols(String elementType, MainEntityType mainEntityType) {
        IColsSelectStrategy strategy = new DemandSelectStrategy();
        if (StringUtils.isBlank(elementType)) {
            return new MetaHelper(strategy, mainEntityType).buildTree("");
        }
        
        if (StringUtils.equalsIgnoreCase(ElementTypeEnum.QTY.getValue(), elementType)) {
            strategy = new QtyColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.DATE.getValue(), elementType)) {
            strategy = new DateColStrategy();
        } else if (StringUtils.equalsIgnoreCase(ElementTypeEnum.ENTITY.getValue(), elementType)) {
            strategy = new EntityColStrategy();
        }
        return new MetaHelper(strategy, mainEntityType).buildTree("");
    }

    /**
     * The picker returns a JSON array. Only the first element's text and id are used: the text
     * becomes the shown field name and the id is stored in pentrydemandlogo on the current plan
     * demand row.
     */
    private void closedCallBackByField(Object returnData, String key) {
        JSONArray array = JSON.parseArray(returnData.toString());


        if (array != null && !array.isEmpty()) {
            Map map = array.getJSONObject(0);
            Object text = map.get("text");
            Object id = map.get("id");
            //需求字段
            if (StringUtils.equalsIgnoreCase(key, "pentrydemandname")) {
                int row = getModel().getEntryCurrentRowIndex("pentryentity");
                if (row >= 0) {
                    getModel().setValue("pentrydemandname", text, row);
                    getModel().setValue("pentrydemandlogo", id, row);
                }
            }
        }
    }
    /**
     * The raw condition JSON is kept in the _tag field so it can be reopened for editing. Its
     * readable form, the expression description of the parsed CRCondition, goes to the visible
     * field.
     */
    private void closedCallBackByFunction(Object returnData ,String key){
        String json = String.valueOf(returnData);
        //需求函数
        if (StringUtils.equalsIgnoreCase(key, "pentryfrunconditiondesc")) {
            int row = getModel().getEntryCurrentRowIndex("pentryentity");
            CRCondition condition = SerializationUtils.fromJsonString(json, CRCondition.class);
            if (row >= 0) {
                getModel().setValue("pentryfruncondition_tag", json, row);
                getModel().setValue("pentryfrunconditiondesc", condition.getExprDesc(), row);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A null return means the dialog was closed without a choice, so the row stays unchanged.
        if (returnData == null) {
            return;
        }
        //需求字段选择
        if (StringUtils.equalsIgnoreCase(actionId, "pentrydemandname")) {
            closedCallBackByField(returnData, actionId);
            //需求函数选择
        }else if (StringUtils.equalsIgnoreCase(actionId, "pentryfrunconditiondesc")) {
            closedCallBackByFunction(returnData, actionId);
        }
    }
    
    /**
     * By default, demand orgs already chosen in the org grid are excluded, so each demand org can
     * be picked on only one row.
     */
    private void beforeF7SelectOrg(List<QFilter> qFilterList){
        beforeF7SelectOrg(qFilterList, "not in");
    }

    /**
     * Builds an id filter over the demand orgs chosen on the org grid rows, skipping empty rows.
     * With "in", the supply-org F7 is instead limited to those same orgs.
     */
    private void beforeF7SelectOrg(List<QFilter> qFilterList, String cp) {
        List<Object> ids = new ArrayList<>();
        DynamicObjectCollection orgEntrys = getModel().getEntryEntity("orgentryentity");
        for (DynamicObject entry : orgEntrys) {
            DynamicObject org = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entry, "entrydemandorg");
            if (org != null) {
                ids.add(org.getPkValue());
            }
        }
        QFilter qFilter = new QFilter("id", cp, ids);
        qFilterList.add(qFilter);
    }
    
    /**
     * The lookup is cancelled when the row has no demand org. The message shows the 1-based row
     * number; for example, index 2 appears as row 3.
     */
    private void beforeF7SelectNetOrInv(BeforeF7SelectEvent event, int rowIndex){
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "entrydemandorg", rowIndex);
        if (org == null) {
            getView().showTipNotification(
                String.format(ResManager.loadKDString("组织参数分录第%s行，请先填写需求组织。", "PlanProgramEdit_8", "mpscmm-msplan-formplugin", new Object[0]),
                    (rowIndex + 1)));
            //阻止编辑框弹出
            event.setCancel(true);
        }
    }

    /**
     * Limits relative transfers to those whose source bill is in the entity list for DEMAND_ID and
     * whose destination bill is in the list for SUPPLY_ID.
     */
    private void beforeF7SelectTransfer(List<QFilter> qFilterList) {
		List<String> srclist = MetaDataUtil.getEntityList(DEMAND_ID);
		List<String> destlist = MetaDataUtil.getEntityList(SUPPLY_ID);
		QFilter srcFilter = new QFilter("srcbill.id","in",srclist);
		QFilter destFilter = new QFilter("destbill.id","in",destlist);
		qFilterList.add(srcFilter);
		qFilterList.add(destFilter);
	}

    /**
     * Collects filters according to the field being looked up. The filters reach the lookup only
     * when the picker is a list form with a filter parameter and at least one filter was
     * collected. Blocking checks cancel the event directly.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        int rowIndex = event.getRow();

        String key = event.getProperty().getName();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) {
            return;
        }
        //组织参数分录，需求组织的基础资料F7过滤，不能选择已选的需求组织
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = lsp == null ? null : lsp.getListFilterParameter();
        List<QFilter> qFilterList = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase(key, "entrydemandorg")) {
            beforeF7SelectOrg(qFilterList);
            //组织参数分录，需求策略、供应净需求参数不能为空(必须选择需求组织)
        } else if (StringUtils.equalsIgnoreCase("entryinvstrategy", key)
        		|| StringUtils.equalsIgnoreCase("entrysupplynet", key)) {
            
            beforeF7SelectNetOrInv(event, rowIndex);
            
        } else if (StringUtils.equalsIgnoreCase(RELATIVETRANSFER, key)) {
			//供应原单单据类型相关转换单
            beforeF7SelectTransfer(qFilterList);
          //供应组织
        } else if (StringUtils.equalsIgnoreCase("entryproorpurorg", key)) {
            beforeF7SelectOrg(qFilterList, "in");
          //计划维度
        } else if (StringUtils.equalsIgnoreCase("entryplanscope", key)) {
            beforeF7SelectPlanScope(event, rowIndex, qFilterList);
        }
        // Strategy and supply-net lookups add no filters. For them the method only checks that a
        // demand org is present.
        if (!qFilterList.isEmpty() && lfp != null) {
            lfp.setQFilters(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }
    
    /**
     * Runs the same demand-org check first. If that check passes, org is known to be non-null, and
     * the lookup is narrowed to a single plan scope.
     */
    private void  beforeF7SelectPlanScope(BeforeF7SelectEvent event, int rowIndex, List<QFilter> qFilterList){
        beforeF7SelectNetOrInv(event, rowIndex);
        if (!event.isCancel()) {
            Long id = 0L;
            DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "entrydemandorg", rowIndex);
            QFilter qFilterOrg = new QFilter("createorg", "=", org.getPkValue());
            QFilter qFilter = new QFilter("effectuate_type", "=", "A");
            QFilter qFilterType = new QFilter("planscope.type", "=", "A");
			// Reads one plan scope created by the row's org, with effectuate type "A" and scope
			// type "A", with a row limit of 1. The try-with-resources block closes the DataSet.
			// When nothing is found the id stays 0L.
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_planscope_whs", "planscope", new QFilter[] {qFilterOrg, qFilter, qFilterType}, null, 1)) {
                if(dataSet.hasNext()){
                    id = dataSet.next().getLong(0);
                }
			}

            qFilterList.add(new QFilter("id", "=", id));
        }
    }

    /**
     * Strategy for the quantity element type. Only quantity properties pass filterPro, and no
     * base-data sub-columns are added.
     */
    private static class QtyColStrategy extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof QtyProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * Strategy for the date element type. Both date and date-time properties pass, and no
     * base-data sub-columns are added.
     */
    private static class DateColStrategy extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof DateProp || pro instanceof DateTimeProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }

    /**
     * Strategy for the entity element type. Only base-data reference properties pass, and their
     * sub-columns are not expanded.
     */
    private static class EntityColStrategy extends DemandSelectStrategy{
        @Override
        public boolean filterPro(IDataEntityProperty pro) {
            return pro instanceof BasedataProp;
        }

        @Override
        public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
            return Collections.emptySet();
        }
    }
}
