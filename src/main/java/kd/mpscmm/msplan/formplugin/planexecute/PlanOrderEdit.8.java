package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * 计划订单编辑页面插件
 */
public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {


    /**
     * @Descripation 开始日期值改变
     */
    private void startDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        //校验开始日期不能为空，为空时将完成日期和可用日期置为空
        if (!(newObject instanceof Date)) {
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
            return;
        }
        //获取计划准备日期
        Date orderdate = (Date) getModel().getValue("orderdate");
        //开始日期
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            //完成日期 = 开始日期
            getModel().setValue("enddate", date);
            return;
        }
        //获取供应组织
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        //获取物料信息
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
        if (entryMaterialPlan == null) {
            getModel().setValue("enddate", date);
            return;
        }
        //获取物料属性
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            //根据开始日期，获取制造件最近工作日
            date = getRecentWorkDate(date);
        }
        if (date == null) {
            //如果开始日期为日历范围之外的日期，则单据开始日期=新输入的日期
            date = (Date) newObject;
            getView().showTipNotification(String.format(ResManager.loadKDString("计划开始日期是默认计划日历范围之外的日期。", "PlanOrderEdit_15", "mpscmm-msplan-formplugin"), DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            getModel().setValue("enddate", null);
            getModel().setValue("availabledate", null);
        } else if (orderdate != null && orderdate.compareTo(date) <= 0) {
            //根据物料计划确定完成日期
            String leadtimetype = entryMaterialPlan.getString("leadtimetype");
            BigDecimal fixedleadtime = entryMaterialPlan.getBigDecimal("fixedleadtime");
            BigDecimal changeleadtime = entryMaterialPlan.getBigDecimal("changeleadtime");
            BigDecimal changebatchqty = entryMaterialPlan.getBigDecimal("changebatch");
            BigDecimal leadtime = BigDecimal.ZERO;
            if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
                //固定提前期
                leadtime = fixedleadtime;
            } else if (StringUtils.equalsIgnoreCase("B", leadtimetype)) {
                //变动提前期
                BigDecimal orderqty = (BigDecimal) getModel().getValue("orderqty");
                if (orderqty.compareTo(BigDecimal.ZERO) <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("", "PlanOrderEdit_17", "mpscmm-msplan-formplugin"));
                    ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "startdate", oldObject);
                    return;
                }
                //变动提前期计算公式：订单数量乘以变动时间/变动批量（向上取整）
                leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty, RoundingMode.UP);
            }
            int days = leadtime.setScale(0, BigDecimal.ROUND_UP).intValue();
            Date enddate = PlanOrderHelper.getToWorkDateToDate(days, date, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
            if (enddate == null) {
                getModel().setValue("enddate", null);
                getModel().setValue("availabledate", null);
                getView().showTipNotification(ResManager.loadKDString("计划完成日期是默认计划日历范围之外的日期。", "PlanOrderEdit_18", "mpscmm-msplan-formplugin"));
            } else {
                getModel().setValue("enddate", enddate);
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("计划开始日期必须大于计划准备日期。", "PlanOrderEdit_16", "mpscmm-msplan-formplugin"));
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "startdate", oldObject);
        }
        //根据物料是否锁定，重新展开BOM或只更新下级物料需求日期
        Boolean materiallock = (Boolean) getModel().getValue("materiallock");
        if (!materiallock) {
            bomChange(getModel().getValue("bom"), getModel().getValue("bom"), null);
        } else {
            //更新下级物料需求日期，根据物料提前期进行计算
            int entryRowCount = getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject entry = getModel().getEntryRowEntity("entryentity", i);
                Integer leadtime = entry.getInt("entryleadtime");
                Date reqDate = PlanOrderHelper.getReqDate(date, leadtime, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
                getModel().setValue("entryrequiredate", reqDate, i);
            }
        }
    }

    /**
     * @Descripation 计划完成日期值改变另一个是否需要赋值
     */
    private void endDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        //完成日期为空或不是日期
        if (!(newObject instanceof Date)) {
            Date startDate = (Date) getModel().getValue("startdate");
            if (newObject == null) {
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", newObject);
            } else if (startDate != null) {
                getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。", "PlanOrderEdit_19", "mpscmm-msplan-formplugin"));
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", oldObject);
            }
            return;
        }
        Date endDate = (Date) newObject;
        Date startDate = (Date) getModel().getValue("startdate");
        //开始日期小于等于结束日期
        if (startDate != null && startDate.compareTo(endDate) <= 0) {
            DynamicObject material = (DynamicObject) getModel().getValue("material");
            if (material == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }
            //供应组织
            DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
            DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
            if (entryMaterialPlan == null) {
                getModel().setValue("availabledate", endDate);
                return;
            }
            String materialattr = entryMaterialPlan.getString("materialattr");
            if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
                //根据完成日期，获取最近工作日
                endDate = getRecentWorkDate(endDate);
            }
            StringBuilder errorsb = new StringBuilder();
            boolean errorboolean = false;
            if (endDate == null) {
                //生成错误信息
                errorsb.append(ResManager.loadKDString("计划完成日期", "PlanOrderEdit_20", "mpscmm-msplan-formplugin"));
                errorboolean = true;
                //如果计划完成日期为日历范围之外的日期，则单据结束日期=新输入的日期
                endDate = (Date) newObject;
            }
            //设置完成日期旧值，确保其他控件取值与实际一致
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", endDate);
            BigDecimal testleadtime = entryMaterialPlan.getBigDecimal("inspectionleadtime");
            BigDecimal postprocessingtime = entryMaterialPlan.getBigDecimal("postprocessingtime");
            int days = testleadtime.add(postprocessingtime).setScale(0, BigDecimal.ROUND_UP).intValue();
            //确定可用日期
            Date inspectionleadtime = PlanOrderHelper.getToWorkDateToLastDate(days, endDate, supplyOrg == null ? 0L : supplyOrg.getLong("id"), materialattr);
            if (inspectionleadtime == null) {
                errorboolean = true;
                if (errorsb != null && errorsb.length() > 0) {
                    errorsb.append(String.format(ResManager.loadKDString("%s可用日期等", "PlanOrderEdit_21", "mpscmm-msplan-formplugin"), "、"));
                } else {
                    errorsb.append(ResManager.loadKDString("可用日期", "PlanOrderEdit_22", "mpscmm-msplan-formplugin"));
                }
                //找到默认计划日历范围内最后一个日期
                Date lastDate = PlanOrderHelper.getLastDateToDate(supplyOrg == null ? 0L : supplyOrg.getLong("id"));
                //如果最后一个日期不为空，且计划完成日期小于最后日期，则按最后日期和天数计算可用日期
                if (lastDate != null && endDate.compareTo(lastDate) < 0) {
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(lastDate, days));
                } else {
                    //否则按完成日期和天数计算可用日期
                    getModel().setValue("availabledate", PlanOrderHelper.getDate(endDate, days));
                }
            } else {
                getModel().setValue("availabledate", inspectionleadtime);
            }

            if (errorboolean) {
                errorsb.append(ResManager.loadKDString("是默认计划日历范围之外的日期。", "PlanOrderEdit_23", "mpscmm-msplan-formplugin"));
                getView().showTipNotification(String.format(errorsb.toString(), DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg")));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("计划完成日期必须大于计划开始日期。", "PlanOrderEdit_19", "mpscmm-msplan-formplugin"));
            if (oldObject == null) {
                ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", oldObject);
            }
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "enddate", oldObject);
        }
    }

    /**
     * @Descripation 可用日期值改变另一个是否需要赋值
     */
    private void availableDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        if (!(newObject instanceof Date)) {
            return;
        }
        Date date = (Date) newObject;
        DynamicObject material = (DynamicObject) getModel().getValue("material");
        if (material == null) {
            return;
        }
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(material.getLong("id"), supplyOrg == null ? 0L : supplyOrg.getLong("id"), "mpdm_materialplan", this.getMaterialPlanSelectFields(), this.getPageCache());
        if (entryMaterialPlan == null) {
            return;
        }
        String materialattr = entryMaterialPlan.getString("materialattr");
        if (!MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            //根据可用日期，获取制造件最近工作日
            date = getRecentWorkDate(date);
        }
        if (date != null) {
            ControlUtil.setOldValue(this.getView(), getModel(), propertyValueCDDE, "availabledate", date);
        }
    }


    /**
     * 控制控件的启用禁用
     *
     * @param isEnable  是否启用
     * @param parm      控件标识
     * @param rowIndex  行号
     */
    public void setControlEnable(Boolean isEnable, String parm, int rowIndex) {
        IFormView fv = getView();
        if (rowIndex >= 0) {
            fv.setEnable(isEnable, rowIndex, parm);
        } else {
            fv.setEnable(isEnable, parm);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 获取控件并添加监听
        //BOM版本
        BasedataEdit bom = this.getControl("bom");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }

        //供应组织
        BasedataEdit proOrPurOrg = this.getControl("proorpurorg");
        if (proOrPurOrg != null) {
            proOrPurOrg.addBeforeF7SelectListener(this);
        }

        //单位
        BasedataEdit unit = this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }

        //ECN版本
        BasedataEdit ecn = this.getControl("ecnversion");
        if (ecn != null) {
            ecn.addBeforeF7SelectListener(this);
        }

        //需求供应组织
        BasedataEdit entrysupplyorg = this.getControl("entrysupplyorg");
        if (entrysupplyorg != null) {
            entrysupplyorg.addBeforeF7SelectListener(this);
        }

        //物料
        BasedataEdit martial = this.getControl("material");
        if (martial != null) {
            martial.addBeforeF7SelectListener(this);
        }

        //需求BOM版本
        BasedataEdit entryversion = this.getControl("entryversion");
        if (entryversion != null) {
            entryversion.addBeforeF7SelectListener(this);
        }

        //需求物料
        BasedataEdit entrymaterial = this.getControl("entrymaterial");
        if (entrymaterial != null) {
            entrymaterial.addBeforeF7SelectListener(this);
        }

        //计划员
        BasedataEdit planperson = this.getControl("planpersonid");
        if (planperson != null) {
            planperson.addBeforeF7SelectListener(this);
        }

        //物料配置
        BasedataEdit configuredcode = this.getControl("configuredcode");
        if (configuredcode != null) {
            configuredcode.addBeforeF7SelectListener(this);
        }

        //需求物料配置
        BasedataEdit entryConfiguredcode = this.getControl("entryconfiguredcode");
        if (entryConfiguredcode != null) {
            entryConfiguredcode.addBeforeF7SelectListener(this);
        }

        //计划范围
        BasedataEdit planscope = this.getControl("planscope");
        if (planscope != null) {
            planscope.addBeforeF7SelectListener(this);
        }

        //入库仓库
        BasedataEdit inwarehouse = this.getControl("inwarehouse");
        if (inwarehouse != null) {
            inwarehouse.addBeforeF7SelectListener(this);
        }

        //入库仓位
        BasedataEdit inwarelocation = this.getControl("inwarelocation");
        if (inwarelocation != null) {
            inwarelocation.addBeforeF7SelectListener(this);
        }

        //需求仓库
        BasedataEdit entrywarehouse = this.getControl("entrywarehouse");
        if (entrywarehouse != null) {
            entrywarehouse.addBeforeF7SelectListener(this);
        }

        //需求仓位
        BasedataEdit entrylocation = this.getControl("entrylocation");
        if (entrylocation != null) {
            entrylocation.addBeforeF7SelectListener(this);
        }

        // 制造版本
        BasedataEdit manuversion = this.getControl("manuversion");
        if (manuversion != null) {
            manuversion.addBeforeF7SelectListener(this);
        }
        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }

        OrgEdit entrySupplyOrgUnit = this.getControl("entrysupplyorgunitid");
        if (entrySupplyOrgUnit != null) {
            entrySupplyOrgUnit.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String key = con.getKey();
        List<QFilter> qfilters = new ArrayList<>();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        if (StringUtils.equalsIgnoreCase(key, "bom")) {
            this.beforeBomSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "proorpurorg")) {
            this.beforeProOrgSelect(qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "ecnversion")) {
            this.beforeECNSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrysupplyorg")) {
            this.beforeSupplyOrgSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "material")) {
            this.beforeMaterialSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryversion")) {
            this.beforeVersionSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "planpersonid")) {
            this.beforePlanpersonSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "configuredcode")) {
            this.beforeConfiguredcodeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entryconfiguredcode")) {
            this.beforeEntryConfiguredcodeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "planscope")) {
            beforePlanScopeSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarehouse")) {
            beforeInwareHouseSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "inwarelocation")) {
            beforeInwareLocationSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrysupplyorgunitid")) {
            this.beforeEntrySupplyOrgUnitSelect(evt);
        } else if (StringUtils.equalsIgnoreCase(key, "entrywarehouse")) {
            this.beforeEntryWarehouseSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "entrylocation")) {
            this.beforeEntryLocationSelect(evt, qfilters);
        } else if (StringUtils.equalsIgnoreCase(key, "manuversion")) {
            this.beforeManuversionSelect(evt, qfilters);
        }
        if (!qfilters.isEmpty()) {
            listShowParameter.getListFilterParameter().getQFilters().addAll(qfilters);
        }
    }


    /**
     * @Description 制造版本过滤
     */
    private void beforeManuversionSelect(BeforeF7SelectEvent evt, List<QFilter> qfilters) {
        //物料
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        if (material == null) {
            getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "PlanOrderEdit_25", "mpscmm-msplan-formplugin"));
            evt.setCancel(true);
            return;
        }
        Long materialId = Long.valueOf(material.getPkValue().toString());

        //供应组织
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "proorpurorg");
        //获取物料生产信息
        DynamicObject materialMftInfo = PlanOrderHelper.getMaterialMftInfo(
                materialId,
                supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo",
                this.getMaterialMftSelectFields(),
                getPageCache());
        if (materialMftInfo == null) {
            getView().showTipNotification(ResManager.loadKDString("未查询到物料生产信息。", "PlanOrderEdit_33", "mpscmm-msplan-formplugin"));
            evt.setCancel(true);
            return;
        }

        //订单数量
        BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
        //BOM展开日期
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        QFilter qFilter = new QFilter("material", "=", materialMftInfo.getLong("id"));
        qfilters.add(qFilter);
        //订单数量不为零时按数量范围过滤
        if (orderQty != null && BigDecimal.ZERO.compareTo(orderQty) != 0) {
            qfilters.add(new QFilter("beginqty", "<=", orderQty));
            qfilters.add(new QFilter("endqty", ">=", orderQty));
        }
        //按展开日期落在生效范围内过滤
        if (unfoldBomDate != null) {
            qfilters.add(new QFilter("begindate", "<=", unfoldBomDate));
            qfilters.add(new QFilter("enddate", ">=", unfoldBomDate));
        }
    }

}
