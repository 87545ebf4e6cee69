package kd.mpscmm.msplan.formplugin.planexecute;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanScopeHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(PlanOrderEdit.class);

    /*
     * 启用计划范围后，物料变化后的校验；校验不通过时恢复原物料并返回false
     */
    private boolean validateAfterMaterialChangedIfEnablePlanScope(long materialId, String materialName,
                                                                  String materialAttr, String supplyRule, DynamicObject materialPlan,
                                                                  DynamicObject materialPlanByOrg, DynamicObject dataEntity, Object oldObject) {

        DynamicObject model_proOrPurOrg = (DynamicObject) getModel().getValue("proorpurorg");
        long supplyOrgId = model_proOrPurOrg == null ? 0L : model_proOrPurOrg.getLong("id");
        String supplyOrgName = model_proOrPurOrg == null ? "" : model_proOrPurOrg.getString("name");
        DynamicObject model_org = (DynamicObject) getModel().getValue("org");
        long orgId = model_org == null ? 0L : model_org.getLong("id");
        String orgName = model_org == null ? "" : model_org.getString("name");

        log.info(
                "planorder-insert-materialChange,进入启用计划范围的校验，物料属性={}，供应规则={}，供应组织={}，需求组织={}",
                materialAttr, supplyRule, supplyOrgId, orgId);

        // 供应、需求组织相同：范围、供应组织关系校验
        if (orgId == supplyOrgId) {
            // 校验计划范围是否包含该供应组织、物料
            DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
            if (planScope != null) {
                // 范围类型为"A 所有组织"时不校验
                String planScopeType = planScope.getString("type");
                if (!"A".equals(planScopeType)) {
                    List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(supplyOrgId, materialId);
                    if (planScopeIdList == null || planScopeIdList.isEmpty()
                            || !planScopeIdList.contains(planScope.getLong("id"))) {
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "供应组织：“%1$s”，物料：“%2$s”，未定义计划范围%3$s。", "PlanOrderEdit_43",
                                "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName, materialName,
                                planScope.getString("name")));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    }
                }
            }
            if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                                "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                                "PlanOrderEdit_40", "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                        materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                // 刷新表单头的物料名称、物料模型字段
                getView().updateView("materialname");
                getView().updateView("materialmodule");

                return false;
            }
        } else {
            // 供应、需求组织不同，供应规则为跨组织调拨时：校验需求组织的物料属性、供应网络及计划范围
            if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {

                String materialAttrByOrg = (null == materialPlanByOrg) ? "" : materialPlanByOrg.getString("materialattr");
                log.info("planorder-insert-materialChange,进入启用计划范围的校验，按需求组织取物料计划信息中的物料属性={}",
                        materialAttrByOrg);

                if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttrByOrg)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "需求组织：“%1$s”，物料：“%2$s”，不存在物料属性为内协件的物料计划信息。", "PlanOrderEdit_41",
                                    "mpscmm-msplan-formplugin", new Object[0]), orgName, materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    // 刷新表单头的物料名称、物料模型字段
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");

                    return false;
                }

                // 供应网络（按需求组织所取），取供应组织类型=默认供应类型的明细，供应规则、供应组织必须一致，否则不能选择
                DynamicObject supplyNetwork =
                        (null == materialPlanByOrg) ? null : materialPlanByOrg.getDynamicObject("supplynetwork");
                if (supplyNetwork != null) {
                    // 根据ID加载整个供应网络单据
                    supplyNetwork =
                            BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(), "mrp_definitionsupply");

                    DynamicObject defSupplyType = supplyNetwork.getDynamicObject("defsupplytype");
                    long defSupplyTypeId = defSupplyType.getLong("id");
                    DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");

                    String supplyRuleFromSupplyNetwork = "";
                    boolean matchSupplyOrg = false;
                    List<String> supplyOrgNameList = new ArrayList<>();
                    for (DynamicObject row : orgEntry) {
                        // 只取供应组织类型=默认供应类型的明细，供应规则取第一条
                        DynamicObject supplyOrgType = row.getDynamicObject("supplyorgtype");
                        long supplyOrgTypeId = supplyOrgType.getLong("id");
                        if (supplyOrgTypeId != defSupplyTypeId) {
                            continue;
                        }
                        if (("").equals(supplyRuleFromSupplyNetwork)) {
                            supplyRuleFromSupplyNetwork = row.getString("supplyrule");
                        }
                        // 供应组织是否有明细匹配上面取到的供应组织
                        DynamicObject supplyOrgFromSupplyNetwork = row.getDynamicObject("supplyorg");
                        long supplyOrgIdFromSupplyNetwork = supplyOrgFromSupplyNetwork.getLong("id");
                        if (supplyOrgIdFromSupplyNetwork == supplyOrgId) {
                            matchSupplyOrg = true;
                        }
                        //提示用
                        supplyOrgNameList.add(supplyOrgFromSupplyNetwork.getString("name"));
                    }//end for 供应网络的供应组织明细

                    log.info(
                            "planorder-insert-materialChange,进入启用计划范围的校验，从供应网络中取到供应规则={}，匹配供应组织={}",
                            supplyRuleFromSupplyNetwork, matchSupplyOrg);

                    if (!SupplyRuleEnum.ACROSS_ORG_STORE.getValue()
                            .equals(supplyRuleFromSupplyNetwork)) {// 供应规则校验
                        SupplyRuleEnum supplyRuleEnum = SupplyRuleEnum.matchByValue(supplyRuleFromSupplyNetwork);
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                        "需求组织：“%1$s”，物料：“%2$s”，供应网络定义供应规则为“%3$s”，请修改。", "PlanOrderEdit_48",
                                        "mpscmm-msplan-formplugin", new Object[0]), orgName, materialName,
                                supplyRuleEnum.getName()));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");

                        return false;
                    }

                    if (!matchSupplyOrg) {// 供应组织校验
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                        "需求组织：“%1$s”，物料：“%2$s”为内协件，供应网络定义的供应组织为：“%3$s”，请修改供应组织或切换计划范围。",
                                        "PlanOrderEdit_44", "mpscmm-msplan-formplugin", new Object[0]), orgName,
                                materialName, String.join(", ", supplyOrgNameList)));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        // 刷新表单头的物料名称、物料模型字段
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");

                        return false;
                    }

                }

                // 校验计划范围是否包含该需求组织、物料
                DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
                if (planScope != null) {
                    // 范围类型为"A 所有组织"时不校验
                    String planScopeType = planScope.getString("type");
                    if (!"A".equals(planScopeType)) {
                        List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(orgId, materialId);
                        if (planScopeIdList == null || planScopeIdList.isEmpty()
                                || !planScopeIdList.contains(planScope.getLong("id"))) {
                            getView().showTipNotification(String.format(ResManager.loadKDString(
                                            "需求组织：“%1$s”，物料：“%2$s”，未定义计划范围“%3$s”。", "PlanOrderEdit_45",
                                            "mpscmm-msplan-formplugin", new Object[0]), orgName,
                                    materialName, planScope.getString("name")));
                            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                            // 刷新表单头的物料名称、物料模型字段
                            getView().updateView("materialname");
                            getView().updateView("materialmodule");
                            return false;
                        }
                    }
                }
            } else {
                if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                                    "PlanOrderEdit_40", "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                            materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    // 刷新表单头的物料名称、物料模型字段
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");

                    return false;
                }

                // 校验计划范围是否包含该供应组织、物料
                DynamicObject planScope = (DynamicObject) getModel().getValue("planscope");
                if (planScope != null) {
                    // 范围类型为"A 所有组织"时不校验
                    String planScopeType = planScope.getString("type");
                    if (!"A".equals(planScopeType)) {
                        List<Long> planScopeIdList = PlanScopeHelper.getPlanScopes(supplyOrgId, materialId);
                        if (planScopeIdList == null || planScopeIdList.isEmpty()
                                || !planScopeIdList.contains(planScope.getLong("id"))) {
                            getView().showTipNotification(String.format(ResManager.loadKDString(
                                            "供应组织：“%1$s”，物料：“%2$s”，未定义计划范围%3$s。", "PlanOrderEdit_43",
                                            "mpscmm-msplan-formplugin", new Object[0]), supplyOrgName,
                                    materialName, planScope.getString("name")));
                            ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                            // 刷新表单头的物料名称、物料模型字段
                            getView().updateView("materialname");
                            getView().updateView("materialmodule");
                            return false;
                        }
                    }
                }
            }
        }

        return true;

    }

    /**
     * 按组织、物料取物料生产信息，带出入库组织、入库仓库、仓位。
     * - 物料生产信息未维护入库组织时，入库组织取默认值
     * - 无物料生产信息时，入库组织为传入的组织，仓库、仓位为空
     *
     * @param orgId
     * @param materialId
     */
    private void setInWarInfo(long orgId, long materialId) {
        QFilter[] materialMftFilter = new QFilter[] {
                new QFilter("createorg", "=", orgId),
                new QFilter("masterid", "=", materialId),
                new QFilter("status", "=", "C"),
                new QFilter("enable", "=", "1")
        };

        String selectFields = "inwarorg, inwarehouse, inwarelocation";
        DynamicObject materialMftInfo =
                QueryServiceHelper.queryOne("bd_materialmftinfo", selectFields, materialMftFilter);

        if (materialMftInfo != null) {
            // 已维护物料生产信息的情况，取物料生产信息中的入库信息
            long inWareOrgId = materialMftInfo.getLong("inwarorg");
            if (inWareOrgId == 0) {
                log.info("物料[{}]，组织[{}]，对应的物料生产信息未维护入库组织，入库组织取默认值。", materialId, orgId);
                DynamicObject defaultInWareOrg = getDefaultInWareOrg();
                inWareOrgId = defaultInWareOrg.getLong("id");
            }
            this.getModel().setValue("inwarorg", inWareOrgId);
            this.getModel().setValue("inwarehouse", materialMftInfo.getLong("inwarehouse"));
            this.getModel().setValue("inwarelocation", materialMftInfo.getLong("inwarelocation"));

        } else {
            // 无物料生产信息时，入库组织取传入的组织，仓库、仓位为空
            this.getModel().setValue("inwarorg", orgId);
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarelocation", null);
        }
    }

    // 根据计划范围、物料设置入库组织、仓库、仓位
    private void setInWareInfo() {
        DynamicObject planScope = (DynamicObject) this.getModel().getValue("planscope");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (planScope != null && material != null) {
            // 已选择范围、物料
            DynamicObject bizOrg = planScope.getDynamicObject("createorg");
            String type = planScope.getString("type");
            Long planScopeId = planScope.getLong("id");
            Long bizOrgId = bizOrg.getLong("id");
            Long materialId = material.getLong("id");

            this.getModel().beginInit();
            if ("A".equals(type)) {
                // 范围类型为"A 所有组织"：组织、仓库、仓位从物料生产信息带出，无则取默认值
                DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(materialId, bizOrgId, "bd_materialmftinfo",
                        this.getMaterialMftSelectFields(), getPageCache());
                if (materialMftInfo != null) {
                    DynamicObject inWareOrg = materialMftInfo.getDynamicObject("inwarorg");
                    if (inWareOrg == null) {
                        log.info("物料[{}]，组织[{}]，对应的物料生产信息未维护入库组织，入库组织取默认值。", materialId, bizOrgId);
                        inWareOrg = getDefaultInWareOrg();
                    }
                    this.getModel().setValue("inwarorg", inWareOrg);
                    this.getModel().setValue("inwarehouse", materialMftInfo.getDynamicObject("inwarehouse"));
                    this.getModel().setValue("inwarelocation", materialMftInfo.getDynamicObject("inwarelocation"));
                } else {
                    this.getModel().setValue("inwarorg", bizOrg);
                    this.getModel().setValue("inwarehouse", null);
                    this.getModel().setValue("inwarelocation", null);
                }
                this.getModel().endInit();
                this.getView().updateView("inwarorg");
                this.getView().updateView("inwarehouse");
                this.getView().updateView("inwarelocation");
            } else if ("B".equals(type)) {
                // 范围类型为"B 自定义组织"
                // 范围+供应+物料 有明细时取明细的仓库
                Map<String, Long> inWareInfo = PlanScopeHelper.getInwareInfo(planScopeId, bizOrgId, materialId);
                // 无明细或明细无仓库时，按范围+供应组织取入库信息
                if (inWareInfo == null || inWareInfo.get("inwarehouse") == 0) {
                    inWareInfo = PlanScopeHelper.getInwareInfoByPlanscope(planScopeId, bizOrgId, true);
                }

                // 仍取不到时，库存信息都不带出，为空
                if (inWareInfo == null) {
                    this.getModel().setValue("inwarorg", null);
                    this.getModel().setValue("inwarehouse", null);
                    this.getModel().setValue("inwarelocation", null);
                } else {
                    Long inWareOrgId = inWareInfo.get("inwarorg");
                    Long inWareHouseId = inWareInfo.get("inwarehouse");
                    Long inWareLocationId = inWareInfo.get("inwarelocation");
                    this.getModel().setValue("inwarorg", inWareOrgId == 0 ? null : inWareOrgId);
                    this.getModel().setValue("inwarehouse", inWareHouseId == 0 ? null : inWareHouseId);
                    this.getModel().setValue("inwarelocation", inWareLocationId == 0 ? null : inWareLocationId);
                }
                this.getModel().endInit();
                this.getView().updateView("inwarorg");
                this.getView().updateView("inwarehouse");
                this.getView().updateView("inwarelocation");

            }

            return;
        }

        this.getModel().beginInit();
        // 范围、物料为空，库存信息为空
        this.getModel().setValue("inwarorg", null);
        this.getModel().setValue("inwarehouse", null);
        this.getModel().setValue("inwarelocation", null);
        this.getModel().endInit();
        this.getView().updateView("inwarorg");
        this.getView().updateView("inwarehouse");
        this.getView().updateView("inwarelocation");

    }

    // 获取默认入库组织：供应规则为跨组织调拨时取需求组织，否则取供应组织
    private DynamicObject getDefaultInWareOrg() {
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        String supplyRule = (String) this.getModel().getValue("supplyrule");
        if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
            return org;
        }

        return supplyOrg;
    }

    // 物料生产信息查询字段
    private String getMaterialMftSelectFields() {
        StringBuilder selectFields = new StringBuilder(
                "id," + "createorg," + "masterid," + "inwarorg," + "inwarehouse," + "inwarelocation,"
                        + "supplyorgunitid," + "warehouse," + "location," + "isstockallot," + "invinfosrc," + "iskeypart");
        return selectFields.toString();
    }

    }
