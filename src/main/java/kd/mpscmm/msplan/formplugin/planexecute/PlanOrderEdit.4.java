package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.common.enums.SupplyRuleEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

    private static final Log log = LogFactory.getLog(PlanOrderEdit.class);

    /**
     * 订单类型变更时，控制BOM及基准日期
     *
     * @param newObject 订单类型
     */
    private void orderTypeChange(Object newObject) {
        if (!(newObject instanceof String)) {
            this.getModel().deleteEntryData("entryentity");
            getModel().setValue("bom",null);
            getModel().setValue("unfoldbomdate",null);
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            return;
        }
        String orderType = (String) newObject;
        // 控件开放
        loadDate(orderType);
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType)) {
            getModel().setValue("unfoldbomdate", new Date());
        } else {
            Tab tab = this.getView().getControl("tabap");
            tab.activeTab("tabpageap");
        }
    }

    /**
     * 物料发生变更
     *
     * @param newObject 新物料
     * @param oldObject 旧物料
     */
    public void materialChange(Object newObject, Object oldObject, DynamicObject propertyValueCDDE) {
        log.info("planorder-insert-materialChange-start");
        long starttime1 = System.currentTimeMillis();
        Boolean isExistManuversion = isExistProperties("manuversion");

        this.getPageCache().remove("mpdm_materialplan");
        // 如果值为空
        if (!(newObject instanceof DynamicObject)) {
            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "startdate", -1);
            setControlEnable(Boolean.FALSE, "enddate", -1);
            setControlEnable(Boolean.FALSE, "orderdate", -1);
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
            this.getModel().setValue("materialattr", null);
            this.getModel().setValue("orderdate", null);
            this.getModel().setValue("configuredcode", null);
            this.getModel().setValue("bom", null);
            this.getModel().setValue("unfoldbomdate", null);
            this.getModel().setValue("auxproperty", null);
            if (isExistManuversion) {
                this.getModel().setValue("manuversion", null);
            }
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
            this.getModel().setValue("inwarorg", null);
            this.getModel().setValue("inwarehouse", null);
            this.getModel().setValue("inwarelocation", null);
            return;
        }
        DynamicObject material = (DynamicObject) newObject;
        long materialId = material.getLong("id");

        // 供应组织 proorpurorg
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
        long supplyOrgId = (Objects.isNull(supplyOrg)) ? 0 : supplyOrg.getLong("id");
        // 根据物料判断版: 是否存在物料计划
        // 订单类型 影响 物料计划这个List条件判断
        // 1. 从父获取【订单类型】的信息
        IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        String listParamsOrderType = null;
        if (parentView != null) {
            listParamsOrderType = PlanOrderHelper.getMenuParams(parentView, "orderType");
        }
        DynamicObject materialPlan;
        long starttime = System.currentTimeMillis();

        // 获取物料计划信息（共享组织）
        materialPlan = PlanOrderHelper.getMaterialInfo(materialId, supplyOrgId,
                "mpdm_materialplan", getMaterialPlanSelectFields(), getPageCache(), listParamsOrderType, false);
        long endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取物料计划信息共享组织，耗时" + (endtime - starttime) + "ms");
        // 2. 校验
        boolean validateResult = validateAfterMaterialChanged(oldObject, listParamsOrderType, propertyValueCDDE, materialPlan);
        if (!validateResult) {
            return;
        }
        if (null == materialPlan) {
            return;
        }

        boolean enablePlanScope = isEnablePlanScope();
        if (!enablePlanScope) {
            // 未启用计划范围
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
            String supplyRule = (String) this.getModel().getValue("supplyrule");
            if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
                setInWarInfo(orgId, materialId);
            } else {
                setInWarInfo(supplyOrgId, materialId);
            }
        } else {
            // 启用计划范围
            setInWareInfo();
        }
        // 取物料的成品率
        BigDecimal yield = materialPlan.getBigDecimal("yield");
        // 物料类型
        String materialAttr = materialPlan.getString("materialattr");
        // 计划员
        DynamicObject plan = materialPlan.getDynamicObject("operator");

        this.getModel().setValue("plantags", materialPlan.get("plantags"));
        // 记录当前用到的物料计划
        this.getModel().setValue("materialplanid", materialPlan.getPkValue());

        // 基准日期
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        unfoldBomDate = unfoldBomDate == null ? new Date() : unfoldBomDate;
        starttime = System.currentTimeMillis();
        DynamicObject bom = getBom(supplyOrg, material, unfoldBomDate, null);
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange,获取bom，耗时" + (endtime - starttime) + "ms");
        // 基本单位 即单位
        DynamicObject baseunit = material.getDynamicObject("baseunit");

        // 给成品率赋默认值 如果为空、不大于0或者大于1 则赋值为0
        if (yield == null || yield.compareTo(BigDecimal.ZERO) <= 0 || yield.compareTo(new BigDecimal("1")) > 0) {
            this.getModel().setValue("yield", 0);
        } else {
            this.getModel().setValue("yield", yield);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String orderdate = sdf.format(new Date());
        Date oldOrderDate = (Date) this.getModel().getValue("orderdate");
        // 订单日期
        this.getModel().setValue("orderdate", orderdate);
        if (oldOrderDate != null) {
            Date OrderDate = (Date) this.getModel().getValue("orderdate");
            if (OrderDate.compareTo(oldOrderDate) == 0) {
                orderDateChange(oldOrderDate, OrderDate, null);
            }
        }
        // 赋值物料类型
        this.getModel().setValue("materialattr", materialAttr);
        if (MaterialAttrEnum.PHANTOMPART.getValue().equals(materialAttr)) {
            this.getModel().setValue("ordertype", MaterialAttrEnum.FABRICATEDPART.getValue());
        } else {
            this.getModel().setValue("ordertype", materialAttr);//订单类型取的为物料计划中的物料属性
        }
        // 赋值计划员
        this.getModel().setValue("planpersonid", plan == null ? null : plan.getPkValue());
        // 赋值物料单位
        this.getModel().setValue("unit", baseunit == null ? null : baseunit.getPkValue());
        // 预期开始时间可以编辑
        setControlEnable(Boolean.TRUE, "startdate", -1);
        // 预期完工日期可以编辑
        setControlEnable(Boolean.TRUE, "enddate", -1);
        // 订单日期可以编辑
        setControlEnable(Boolean.TRUE, "orderdate", -1);
        // 配置代码置空
        this.getModel().setValue("configuredcode", null);
        // 是否存在辅助属性必填项
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);
        if (isAffectPlan) {
            ControlUtil.setControlMustInput(getView(), "auxproperty", "", true);
        }
        // 将字段取消必填
        ControlUtil.setControlMustInput(getView(), "auxproperty", "", false);

        // 设置配置代码必填
        String configproperties = material.getString("configproperties");
        if ("2".equals(configproperties)) {
            ControlUtil.setControlMustInput(getView(), "configuredcode", "", true);
        }
        String orderType = (String) this.getModel().getValue("ordertype");
        // 订单类型启用
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) && StringUtils.isNotBlank(orderType)) {
            setControlEnable(Boolean.TRUE, "bom", -1);
        }
        // 将字段取消必填
        ControlUtil.setControlMustInput(getView(), "configuredcode", "", false);
        // 基准日期默认日期
        if ((MaterialAttrEnum.FABRICATEDPART.getValue().equals(materialAttr)
                || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(materialAttr)) && this.getModel().getValue("unfoldbomdate") == null) {
            this.getModel().beginInit();
            this.getModel().setValue("unfoldbomdate", new Date());
            this.getModel().endInit();
            this.getView().updateView("unfoldbomdate");
        }
        // 非外购件时设置bom字段
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), materialAttr) && StringUtils.isNotBlank(materialAttr)) {
            setBomByBackGround(bom);
        }
        endtime = System.currentTimeMillis();
        log.info("planorder-insert-materialChange-end，耗时" + (endtime - starttime1) + "ms");
    }

    private boolean validateAfterMaterialChanged(Object oldObject, String listParamsOrderType, DynamicObject propertyValueCDDE, DynamicObject materialPlan) {
        if (null == materialPlan) {
            // 不存在物料信息
            if (StringUtils.isNotBlank(listParamsOrderType)) {
                // 不存在物料属性与订单类型一致的物料计划信息。
                getView().showTipNotification(ResManager.loadKDString("不存在物料属性与订单类型一致的物料计划信息。",
                        "PlanOrderEdit_11", "mpscmm-msplan-formplugin"));
            } else {
                // 不存在物料对应的的物料计划信息。
                getView().showTipNotification(ResManager.loadKDString("不存在物料对应的的物料计划信息。",
                        "PlanOrderEdit_39", "mpscmm-msplan-formplugin"));
            }
            ControlUtil.setOldValue(getView(), getModel(), propertyValueCDDE, "material", oldObject);
            getView().updateView("materialname");
            return false;
        }
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        long materialId = material.getLong("id");
        String materialName = material.getString("name");
        // 物料类型
        String materialAttr = materialPlan.getString("materialattr");
        // 取当前的供应规则
        String supplyRule = (String) this.getModel().getValue("supplyrule");
        // 需求组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
        // 在需求组织下查物料计划信息
        DynamicObject materialPlanByOrg = PlanOrderHelper.getMaterialInfo(materialId, orgId,
                "mpdm_materialplan", getMaterialPlanSelectFields(), getPageCache(), listParamsOrderType, false);
        
        boolean enablePlanScope = isEnablePlanScope();
        if (!enablePlanScope) {
            // 校验未启用计划范围
            return validateAfterMaterialChangedIfDisablePlanScope(materialName, materialAttr, supplyRule, materialPlanByOrg, propertyValueCDDE, oldObject);
        } else {
            // 校验已启用计划范围
            return validateAfterMaterialChangedIfEnablePlanScope(materialId, materialName, materialAttr, supplyRule,materialPlan, materialPlanByOrg, propertyValueCDDE, oldObject);
        }
    }

    private boolean validateAfterMaterialChangedIfDisablePlanScope(String materialName, String materialAttr, String supplyRule, DynamicObject materialPlanByOrg, DynamicObject dataEntity, Object oldObject) {
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        long supplyOrgId = Objects.isNull(supplyOrg) ? 0 : supplyOrg.getLong("id");
        String supplyOrgName = Objects.isNull(supplyOrg) ? "" : supplyOrg.getString("name");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long orgId = Objects.isNull(org) ? 0 : org.getLong("id");
        String orgName = Objects.isNull(org) ? "" : org.getString("name");
        log.info("planorder-insert-materialChange,进入未启用计划范围的校验，物料属性={}，供应规则={}，供应组织={}，需求组织={}",
                materialAttr, supplyRule, supplyOrgId, orgId);
        if (supplyOrgId == orgId) {
            // 供应组织与需求组织相同时，不能选择物料属性为内协件的物料，否则提示错误
            if (MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                        "PlanOrderEdit_40", "mpscmm-msplan-formplugin"), supplyOrgName, materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                getView().updateView("materialname");
                getView().updateView("materialmodule");
                return false;
            }
        } else {
            // 判断，供应组织与需求组织不同的情况
            if ((SupplyRuleEnum.ACROSS_ORG_REQ.getValue().equals(supplyRule)
                        || SupplyRuleEnum.ACROSS_ORG_TRANSFER.getValue().equals(supplyRule))
                        && MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr)) {
                // 供应规则为“跨组织，请购”或“跨组织，调拨”的情况时，只能选择物料属性为自制件、外购件或外协件的物料
                getView().showTipNotification(String.format(ResManager.loadKDString(
                        "供应组织：“%1$s”，物料：“%2$s”，不存在物料属性为自制件、外购件或外协件的物料计划信息。",
                        "PlanOrderEdit_40", "mpscmm-msplan-formplugin"), supplyOrgName, materialName));
                ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                getView().updateView("materialname");
                getView().updateView("materialmodule");
                return false;
            } else if (SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRule)) {
                // 供应规则是按需求组织，只能选择物料属性为内协件的物料
                String materialAttrByOrg = Objects.isNull(materialPlanByOrg) ? "" : materialPlanByOrg.getString("materialattr");
                log.info("planorder-insert-materialChange,进入未启用计划范围的校验，按需求组织取物料计划信息中的物料属性={}", materialAttrByOrg);
                if (!MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttrByOrg)) {
                    // 需求组织下的物料不是内协件 提示
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "需求组织：“%1$s”，物料：“%2$s”，不存在物料属性为内协件的物料计划信息。",
                            "PlanOrderEdit_41", "mpscmm-msplan-formplugin"), orgName, materialName));
                    ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                    getView().updateView("materialname");
                    getView().updateView("materialmodule");
                    return false;
                }
                // 需求组织下存在物料，并且是内协件，还需要判断供应网络
                // 获取需求组织下物料计划对应的供应网络定义
                DynamicObject supplyNetwork = Objects.isNull(materialPlanByOrg) ? null : materialPlanByOrg.getDynamicObject("supplynetwork");
                if (null != supplyNetwork) {
                    // 校验供应网络定义中供应组织的供应规则是否为按照需求组织，且供应组织字段填写的组织是供应组织
                    supplyNetwork = BusinessDataServiceHelper.loadSingleFromCache(supplyNetwork.getPkValue(), "mrp_definitionsupply");
                    DynamicObject defSupplyType = supplyNetwork.getDynamicObject("defsupplytype");
                    long defSupplyTypeId = defSupplyType.getLong("id");
                    DynamicObjectCollection orgEntry = supplyNetwork.getDynamicObjectCollection("orgentry");
                    String supplyRuleFromSupplyNetwork = "";
                    boolean matchSupplyOrg = false;
                    List<String> supplyOrgNameList = new ArrayList<>();
                    for (DynamicObject row : orgEntry) {
                        DynamicObject supplyOrgType = row.getDynamicObject("supplyorgtype");
                        long supplyOrgTypeId = supplyOrgType.getLong("id");
                        if (supplyOrgTypeId != defSupplyTypeId) {
                            // 确保是供应组织类型与供应网络中定义的供应类型对应
                            continue;
                        }
                        if ("".equals(supplyRuleFromSupplyNetwork)) {
                            supplyRuleFromSupplyNetwork = row.getString("supplyrule");
                        }
                        DynamicObject supplyOrgFromSupplyNetwork = row.getDynamicObject("supplyorg");
                        long supplyOrgIdFromSupplyNetwork = supplyOrgFromSupplyNetwork.getLong("id");
                        if (supplyOrgIdFromSupplyNetwork == supplyOrgId) {
                            matchSupplyOrg = true;
                        }
                        supplyOrgNameList.add(supplyOrgFromSupplyNetwork.getString("name"));
                    }
                    log.info("planorder-insert-materialChange,进入未启用计划范围的校验，从供应网络中取到供应规则={}，匹配供应组织={}",
                            supplyRuleFromSupplyNetwork, matchSupplyOrg);
                    if (!SupplyRuleEnum.ACROSS_ORG_STORE.getValue().equals(supplyRuleFromSupplyNetwork)) {
                        SupplyRuleEnum supplyRuleEnum = SupplyRuleEnum.matchByValue(supplyRuleFromSupplyNetwork);
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "需求组织：“%1$s”，物料：“%2$s”，供应网络定义供应规则为“%3$s”，请修改。",
                                "PlanOrderEdit_48", "mpscmm-msplan-formplugin"),
                                orgName, materialName, supplyRuleEnum.getName()));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    } else if (!matchSupplyOrg) {
                        // 供应组织与当前供应组织不匹配，提示
                        getView().showTipNotification(String.format(ResManager.loadKDString(
                                "需求组织：“%1$s”，物料：“%2$s”为内协件，供应网络定义的供应组织为：%3$s，请修改供应组织。",
                                "PlanOrderEdit_42", "mpscmm-msplan-formplugin"),
                                orgName, materialName, String.join(", ", supplyOrgNameList)));
                        ControlUtil.setOldValue(getView(), getModel(), dataEntity, "material", oldObject);
                        getView().updateView("materialname");
                        getView().updateView("materialmodule");
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
