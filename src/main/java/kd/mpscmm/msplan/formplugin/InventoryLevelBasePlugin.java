/*
 * Drives the inventory level bill form, whose behavior splits on whether the app id is "mrp".
 * beforeF7Select narrows each lookup by what the current "entryentity" row already holds,
 * following the chain organization, group standard, material group, material. initData hides every
 * dimension field and then shows, captions and requires only the fields that the chosen dimension
 * lists. The page cache is the state these handlers share: a flag for whether the dimension
 * includes material group, each organization's default group standard keyed by organization id,
 * and the previous dimension id kept for a cancelled switch. propertyChanged cascades clears down
 * that chain and computes the reorder point.
 */
package kd.mpscmm.msplan.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.business.helper.MrpMaterialGroupStandardHelper;
import kd.mpscmm.msplan.business.inventory.InventoryDimensionEntry;
import kd.mpscmm.msplan.business.inventory.InventoryUtil;

/**
 * 库存计划-取补计划
 */
public class InventoryLevelBasePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Callback id that links the dimension-change confirmation shown in propertyChanged to its
     * handling in confirmCallBack.
     */
    private static String CONFIRM_DIMENSION = "confirm_dimension";
    public static final String DAILYCONSUME = "dailyconsume";
    public static final String SAFEINV = "safeinv";
    public static final String LEADTIME = "leadtime";
    // 当前维度是否勾选 指定物料组
    public static final String CACHE_HASMATERIALGROUP = "cache_hasmaterialgroup";
    /**
     * Field key read in propertyChanged, where plan type "C" skips the reorder calculation.
     */
    public static final String PLANTYPE = "plantype";

    /**
     * Runs for each F7 control that registerListener hooks up. The current "entryentity" row index
     * is read for each lookup, so each row filters its own chain of organization, standard, group
     * and material.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        String appId = getView().getFormShowParameter().getAppId();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        if ("mrp".equalsIgnoreCase(appId) && "dimension".equals(filedKey)) {
            // In the mrp app only this fixed dimension record can be picked, the same id that
            // beforeBindData presets.
            QFilter qFilter = new QFilter("id", "=", 1311539656483019776L);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }else if("bd_materialgroupstandard".equals(filedKey)){
            int rowIdx = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject bos_org = (DynamicObject) getModel().getValue("bos_org", rowIdx);
            if(bos_org != null){
                // Offers the standards that the helper returns for the row's organization and the
                // material entity.
                QFilter standardFilter = MrpMaterialGroupStandardHelper.getGroupStandardFilter("bd_material",bos_org.getLong("id"),true);
                showParameter.getListFilterParameter().setFilter(standardFilter);
            }else{
                // 没主动选择计划项目
                QFilter qFilter = new QFilter("1", "!=", "1",true);
                // The filter 1 != 1 is always false, so the list stays empty until the row has an
                // organization.
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        }else if("bd_materialgroup".equals(filedKey)) {
            int rowIdx = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject materialGroup_Standard = (DynamicObject) getModel().getValue("bd_materialgroupstandard", rowIdx);
            if(materialGroup_Standard != null){
                QFilter qFilter = new QFilter("standard", "=", materialGroup_Standard.getLong("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);
                // The chosen standard's key is passed to the opened list as the custom parameter
                // "groupStandard".
                beforeF7SelectEvent.getFormShowParameter().setCustomParam("groupStandard",materialGroup_Standard.getPkValue());
            }else{
                QFilter qFilter = new QFilter("1", "!=", "1",true);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }

        }else if("bd_material".equals(filedKey) && "true".equals(getPageCache().get(CACHE_HASMATERIALGROUP))){
            int rowIdx = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject materialGroup = (DynamicObject) getModel().getValue("bd_materialgroup", rowIdx);
            // 勾选了物料组 就必须要选择物料组
            if(materialGroup==null){
                // Empty list until a material group is chosen on the row.
                QFilter qFilter = new QFilter("1", "!=", "1",true);
                showParameter.getListFilterParameter().setFilter(qFilter);
            }else{
                // 如果选择了物料组 限制查看对应物料组下的物料
                QFilter[] stdFilter = new QFilter[]{new QFilter("group", "=", materialGroup.getPkValue())};
                Set<Object> mts = new HashSet<>(64);
                // Collects the ids of the materials linked to the chosen group from the group
                // detail entity, using the "finish" route; try-with-resources closes the DataSet.
                try (DataSet ds = QueryServiceHelper.queryDataSet("finish", "bd_materialgroupdetail", "material,group", stdFilter, null)) {
                    for (Row d : ds) {
                        Object mt = d.get("material");
                        mts.add(mt);
                    }
                }
                // The set collapses duplicate material ids before they go into the "in" filter.
                QFilter materialFilter = new QFilter("id", "in", mts);
                showParameter.getListFilterParameter().setFilter(materialFilter);
                // 由于下一级还需要物料组标准 要传到下一级
                DynamicObject std = (DynamicObject) getModel().getValue("bd_materialgroupstandard", rowIdx);
                if(std !=null){
                    beforeF7SelectEvent.getFormShowParameter().setCustomParam("groupStandard",std.getPkValue());
                }
            }
        }
    }

    /**
     * Imported records get "type" A in the mrp app and B elsewhere, the same split that
     * InventoryLevelListPlugin filters on.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        String appId = getView().getFormShowParameter().getAppId();
        if("mrp".equalsIgnoreCase(appId)){
            getModel().setValue("type","A");
        }else{
            getModel().setValue("type","B");
        }
    }

    /**
     * 操作后事件
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opeatekey = afterDoOperationEventArgs.getOperateKey();
        // 审核完 把审核人赋上值
        if("audit".equals(opeatekey)){
            // Once the audit operation has run, the current user id is written into the auditor
            // field.
            getModel().setValue("auditor",RequestContext.get().getCurrUserId());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is null-checked because the layout may lack it; only controls that exist
        // send their lookups to beforeF7Select.
        if(getControl("dimension") != null){
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl("dimension");
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(getControl("bd_materialgroupstandard") != null){
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bd_materialgroupstandard");
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(getControl("bd_materialgroup") != null){
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bd_materialgroup");
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(getControl("bd_material") != null){
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bd_material");
            basedataEdit.addBeforeF7SelectListener(this);
        }
        if(getControl("bos_org") != null){
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl("bos_org");
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Fields that initData hides on every run before it shows again the ones the dimension lists.
     */
    public String[] hideDimensionFields(){
        return new String[]{"bos_org", "bd_warehouse","bd_materialgroupstandard","bd_materialgroup","bd_material", "materialname"};
    }

    public String[] hideSpecialFields(){
        String appID = getView().getFormShowParameter().getAppId();
        // The mrp app hides the date range, and every other app hides the material planning
        // attributes instead.
        if("mrp".equals(appID)){
            return new String[]{"datestart", "dateend"};
        }else{
            return new String[]{"materialattr", "operator", "reservedtype", "yield", "wastagerate", "wastagerateformula", "inspectionleadtime", "preprocessingtime", "postprocessingtime", "plantag"};
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.initData();

        String appID = getView().getFormShowParameter().getAppId();
        // 取补计划 一进来就锁定维度 库存计划不锁定 因为要选维度
        if("mrp".equals(appID)){
            // Presets the fixed dimension id and disables the field, so in the mrp app the
            // dimension cannot be chosen.
            getModel().setValue("dimension",1311539656483019776L);
            getView().setEnable(Boolean.FALSE,new String[]{"dimension"});
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        // Seeds the organization-to-standard cache from the loaded rows. A key that already exists
        // is not overwritten, so the first row wins: rows (org 10, std 5) then (org 10, std 7)
        // leave "10" mapped to "5".
        DynamicObjectCollection entry = model.getEntryEntity("entryentity");
        Iterator iterator = entry.iterator();

        while(iterator.hasNext()) {
            DynamicObject dynamicObject  = (DynamicObject)iterator.next();
            DynamicObject bos_org = dynamicObject.getDynamicObject("bos_org");
            DynamicObject materialStandard = dynamicObject.getDynamicObject("bd_materialgroupstandard");
            if(bos_org != null && materialStandard != null){
                String bosOrgId = String.valueOf(bos_org.getLong("id"));
                String materialStandardId = String.valueOf(materialStandard.getLong("id"));
                if(this.getPageCache().get(bosOrgId) == null){
                    this.getPageCache().put(bosOrgId,materialStandardId);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        String appID = getView().getFormShowParameter().getAppId();
        if("mrp".equals(appID)){
            // New records get the same A/B type split as imported ones.
            getModel().setValue("type",'A');
        }else{
            getModel().setValue("type",'B');
        }
    }

    /**
     * Rebuilds the visible fields for the current dimension. Each dimension entry names an entity
     * number that is used as the control key. An entity with no matching control only produces a
     * tip; an entity with a control is captioned with the dimension name, made mandatory and
     * shown.
     */
    public void initData(){
        this.getView().setVisible(Boolean.FALSE, this.hideDimensionFields());
        this.getView().setVisible(Boolean.FALSE, this.hideSpecialFields());
        DynamicObject value = (DynamicObject)this.getModel().getValue("dimension");
        List<InventoryDimensionEntry> entryList = InventoryUtil.getInventoryDimension(value);
        // Reset to "false" on every run, so a new dimension without material group also lifts the
        // material filter in beforeF7Select.
        this.getPageCache().put(CACHE_HASMATERIALGROUP,"false");
        for(InventoryDimensionEntry entry : entryList) {
            String entityNumber = entry.getAssociationobject();
            String fieldName = entry.getDimensionname();
            BasedataEdit basedataEdit = (BasedataEdit)this.getControl(entityNumber);
            if (basedataEdit == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("库存水位信息不支持%s的维度，请重新设置。", "InventoryLevelBasePlugin_4", "mpscmm-msplan-formplugin", new Object[0]), fieldName));
            } else {
                if (!"bd_material".equals(entityNumber)) {
                    basedataEdit.setCaption(new LocaleString(fieldName));
                } else {
                    // The material field's caption gets a code suffix, and its name column is
                    // shown next to it.
                    basedataEdit.setCaption(new LocaleString(String.format(ResManager.loadKDString("%s编码", "InventoryLevelBasePlugin_5", "mpscmm-msplan-formplugin", new Object[0]), fieldName)));
                }

                basedataEdit.setMustInput(true);
                if ("bd_materialgroup".equals(entityNumber)) {
                    // 维度含物料组时，选物料前需先选物料组
                    this.getPageCache().put(CACHE_HASMATERIALGROUP,"true");
                }

                if ("bd_material".equals(entityNumber)) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"materialname"});
                }

                this.getView().setVisible(Boolean.TRUE, new String[]{entityNumber});
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 修改维度 弹框提示用户 会 清除水位信息
        if (CONFIRM_DIMENSION.equals(callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            // On Yes the existing rows are deleted, because they were filled in for the old
            // dimension, and then the fields are rebuilt.
            getModel().deleteEntryData("entryentity");
            initData();
        }else if (CONFIRM_DIMENSION.equals(callBackId) && MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            // On Cancel the stored previous dimension id is put back while the model is in init
            // mode, so this restore does not trigger another confirmation.
            getModel().beginInit();
            if(getPageCache().get("oldValue") != null){
                String oldValue = getPageCache().get("oldValue");
                getModel().setValue("dimension",Long.valueOf(oldValue));
                getView().updateView("dimension");
            }
            getModel().endInit();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Current entry row, used by the organization, standard and group cascade below.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        ChangeData changeData = null;

        String appID = getView().getFormShowParameter().getAppId();
        switch(name) {
            case "dimension":
                changeData = e.getChangeSet()[0];
                // A first selection, with no old value, just rebuilds the fields. Replacing a
                // dimension stores the old id for Cancel and asks first; the clearing itself
                // happens in confirmCallBack.
                if (changeData.getOldValue() != null) {
                    DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
                    getPageCache().put("oldValue",String.valueOf(oldValue.getLong("id")));
                    this.getView().showConfirm(ResManager.loadKDString("切换库存水位维度将清除水位信息，确认切换？（对应按钮：取消、确认）", "InventoryLevelBasePlugin_2", "mpscmm-msplan-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_DIMENSION));
                } else {
                    this.initData();
                }
                break;
            case SAFEINV:
            case LEADTIME:
            case DAILYCONSUME:
                Object planType = getModel().getValue(PLANTYPE);
                // 对于取补和 外部类型的不需要赋值计算
                if (!"mrp".equals(appID) && !"C".equals(planType)) {
                    BigDecimal s = (BigDecimal)model.getValue(SAFEINV);
                    Integer l = (Integer)model.getValue(LEADTIME);
                    BigDecimal d = (BigDecimal)model.getValue(DAILYCONSUME);
                    // The new value of the field that changed comes from the change set and
                    // overrides the model value read above; the other two operands come from the
                    // model.
                    Object val = e.getChangeSet()[0].getNewValue();
                    if (name.equals(SAFEINV)) {
                        s = (BigDecimal)val;
                    } else if (name.equals(LEADTIME)) {
                        l = (Integer)val;
                    } else {
                        d = (BigDecimal)val;
                    }
                    // reorder = dailyconsume × leadtime + safeinv, set only when all three are
                    // present. For example d=4, l=3, s=10 gives 4×3+10 = 22.
                    if (s != null && l != null && d != null) {
                        BigDecimal add = d.multiply(new BigDecimal(l)).add(s);
                        model.setValue("reorder", add);
                    }
                }
                break;
            case "bos_org":
                // 如果存在默认的 物料组标准 就把物料组标准赋上去
                model.setValue("bd_materialgroupstandard",null,rowIndex);
                DynamicObject org = (DynamicObject)this.getModel().getValue("bos_org",rowIndex);
                if(org !=null){
                    String org_id = String.valueOf(org.getLong("id"));
                    if(this.getPageCache().get(org_id) != null){
                        String standardId = this.getPageCache().get(org_id);
                        this.getModel().setValue("bd_materialgroupstandard",Long.valueOf(standardId),rowIndex);
                    }
                }
                break;
            case "bd_materialgroupstandard":
                // 物料组标准改了 清掉物料组
                model.setValue("bd_materialgroup",null,rowIndex);
                // 记下该组织默认的物料组标准
                DynamicObject bos_org = (DynamicObject)this.getModel().getValue("bos_org",rowIndex);
                // Records this organization's standard in the page cache, so other rows that pick
                // the same organization get it as their default.
                DynamicObject material_standard = (DynamicObject)this.getModel().getValue("bd_materialgroupstandard");
                if(bos_org !=null && material_standard != null){
                    Long orgId = bos_org.getLong("id");
                    Long standard_id = material_standard.getLong("id");
                    this.getPageCache().put(String.valueOf(orgId),String.valueOf(standard_id));
                }
                break;
            case "bd_materialgroup":
                // The material belongs to the group, so changing the group clears it.
                model.setValue("bd_material",null,rowIndex);
        }

    }
}
