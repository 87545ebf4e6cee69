package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.business.custom.ext.IIsCheckBomAndMaterialMustInput;
import kd.mpscmm.msplan.business.custom.ext.IsCheckBomAndMaterialMustInputImpl;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.ControlUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener {

	
	@Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);
        final String billstatus = (String)this.getModel().getValue("billstatus");
        if (StringUtils.equalsIgnoreCase("D",billstatus)) {
            // 单据状态为D时，界面不可编辑
            getView().setStatus(OperationStatus.VIEW);
            getView().setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
            getView().setVisible(Boolean.FALSE, new String[]{"bar_new", "bar_del", "bar_save", "bar_submit", "bar_audit", "bar_submitandnew"});
        } else if(StringUtils.equalsIgnoreCase("A",billstatus)){
            String orderType = (String) this.getModel().getValue("ordertype");
            loadDate(orderType) ;
        }

        int size = this.getModel().getEntryRowCount("entryentity");
        for (int i = 0; i < size; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", i);
            String entryMode = DynamicObjDataUtil.getDynamicObjectStringData(entry, "entrymode");
            this.setOrderMaterialEnable(i, entryMode);
        }

        loadCopEntry();

        // 物料为配置件时配置号必填，辅助属性影响计划时辅助属性必填
        DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "material");
        if (material == null) {
            return;
        }
        String configproperties = material.getString("configproperties");
        if ("2".equals(configproperties)) {
            ControlUtil.setControlMustInput(this.getView(), "configuredcode", "", true);
        }
        boolean isAffectPlan = PlanOrderHelper.dealAuxptyEntry(material, null);

        if (isAffectPlan) {
            ControlUtil.setControlMustInput(this.getView(), "auxproperty", "", true);
        }
    }

    private void loadCopEntry(){
        //连副产品分录
        int rowIndex = this.getModel().getEntryRowCount("copentry");

        boolean isVisible = false;
        if(rowIndex >0){
            isVisible = true;
        }
        this.getView().setVisible(isVisible,"advconap");
    }


	private Boolean isExistProperties(String propertie){
        String isExist = this.getPageCache().get(propertie);
        if(isExist!=null){
            if(isExist.equals("true")){
                return Boolean.TRUE;
            }else if(isExist.equals("false")){
                return Boolean.FALSE;
            }
        }
        String name = this.getModel().getDataEntityType().getName();
        DynamicObject obj = (DynamicObject) BusinessDataServiceHelper.newDynamicObject(name);
        DataEntityPropertyCollection properties = obj.getDataEntityType().getProperties();
        for(IDataEntityProperty pro : properties){
            if(propertie.equals(pro.getName())){
                this.getPageCache().put(propertie , "true");
                return Boolean.TRUE;
            }
        }
        this.getPageCache().put(propertie , "false");
        return Boolean.FALSE;
    }

    private void loadDate(String orderType){
        if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), orderType) &&
                !StringUtils.isBlank(orderType)){
            setControlEnable(Boolean.TRUE, "bom", -1);
            setControlEnable(Boolean.TRUE, "unfoldbomdate", -1);

            if(isExistProperties("manuversion")){
                this.getView().setEnable(Boolean.TRUE, "manuversion");
            }

            boolean isCheckBom = true;
            PluginProxy<IIsCheckBomAndMaterialMustInput> pluginProxy = PluginProxy.create(new IsCheckBomAndMaterialMustInputImpl(),
                    IIsCheckBomAndMaterialMustInput.class, "MRP_CHECK_BOM_MATERIAL_MUSTINPUT", null);
            List<Boolean> results = pluginProxy.callReplaceIfPresent(checker -> _lambda$loadDate$3((IIsCheckBomAndMaterialMustInput) checker));
            for (Boolean result:results) {
                //只要有一个为false，就不需要将物料和Bom设置为必填
                if(result==false){
                    isCheckBom = result;
                }
            }

            if (isCheckBom) {
                ControlUtil.setControlMustInput(this.getView(), "bom", "", true);
                ControlUtil.setControlMustInput(this.getView(), "unfoldbomdate", "", true);
            }

        } else {

            //采购件不参与bom计算，清除bom以及分录信息相关信息
            this.getModel().deleteEntryData("entryentity");
            this.getModel().setValue("bom",null);
            this.getModel().setValue("unfoldbomdate",null);

            if(isExistProperties("manuversion")){
                this.getModel().setValue("manuversion",null);
                this.getView().setEnable(Boolean.FALSE, "manuversion");
            }

            Boolean isExist = this.isExistProperties("ecnversion");
            if (isExist) {
                getModel().setValue("ecnversion", null);
                setControlEnable(Boolean.FALSE, "ecnversion", -1);
            }

            setControlEnable(Boolean.FALSE, "bom", -1);
            setControlEnable(Boolean.FALSE, "unfoldbomdate", -1);
            ControlUtil.setControlMustInput(this.getView(), "bom", "", false);
            ControlUtil.setControlMustInput(this.getView(), "unfoldbomdate", "", false);
        }
    }

    private void requireDateChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        if (!(newObject instanceof Date)) {
            return;
        }
        Date requireDate = (Date)newObject;
        Date startDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "startdate");
        Date endDate = DynamicObjDataUtil.getDataModelDateData(this.getModel(), "enddate");
        if (startDate == null) {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，计划开始日期不能为空。", "PlanOrderEdit_6", "mpscmm-msplan-formplugin"), rowIndex));
        } else if (endDate == null) {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，计划完成日期不能为空。", "PlanOrderEdit_7", "mpscmm-msplan-formplugin"), rowIndex));
        } else if (requireDate.compareTo(endDate) <= 0 && requireDate.compareTo(startDate) >= 0) {
            Date date = (Date)newObject;
            date = this.getRecentWorkDate(date);
            if (date == null) {
                ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", newObject, rowIndex);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求日期是默认计划日历范围之外的日期。", "PlanOrderEdit_9", "mpscmm-msplan-formplugin"), rowIndex));
            } else {
                ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", date, rowIndex);
            }
        } else {
            ControlUtil.setOldValue(this.getView(), this.getModel(), propertyValueCDDE, "entryrequiredate", oldObject, rowIndex);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("订单物料第%s行，需求日期不在计划开始时间和计划完成时间之间。", "PlanOrderEdit_8", "mpscmm-msplan-formplugin"), rowIndex));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("newentry".equals(e.getOperateKey())) {
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.qtyChange(null, rowIndex, true);
        }

    }

    private void orderQtyChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        if (!(newObject instanceof BigDecimal) || !(oldObject instanceof BigDecimal)) {
            return;
        }

        BigDecimal oldorderQty = (BigDecimal) oldObject;
        final DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        DynamicObjectCollection copentrys = this.getModel().getEntryEntity("copentry");
        final BigDecimal orderQty = (BigDecimal) newObject;

        if (BigDecimal.ZERO.compareTo(oldorderQty) < 0) {
            this.getPageCache().put("oldorderqty", oldorderQty.toString());
            this.getPageCache().put("neworderqty", orderQty.toString());
        }

        Boolean materiallock = (Boolean)this.getModel().getValue("materiallock");
        if(!materiallock){
            orderDateChange(this.getModel().getValue("orderdate"),this.getModel().getValue("orderdate"),null);

            if (entrys != null && !entrys.isEmpty()) {
                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = (DynamicObject)entrys.get(i);
                    String entryMode = entry.getString("entrymode");
                    if (!StringUtils.equalsIgnoreCase(entryMode, "B")) {
                        this.recalCulationQty(entry, entry, i, orderQty, true);
                    }
                }
            }
        }else {
            if (entrys != null && !entrys.isEmpty()) {
                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = (DynamicObject)entrys.get(i);
                    DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
                    BigDecimal entryrequireqty = entry.getBigDecimal("entryrequireqty");
                    if(entryreplaceplan==null || ( BigDecimal.ZERO.compareTo(entryrequireqty) != 0)){
                        this.recalCulationQty(entry, entry, i, orderQty, true);
                    }
                }
                this.getPageCache().remove("neworderqty");
                this.getPageCache().remove("oldorderqty");
            }

            //更新副产品分录 使用数量
            if(copentrys!=null && !copentrys.isEmpty()){
                this.recalCulationCopentrysQty(copentrys,orderQty);
            }
        }


        setManuVersion();
    }

    private void setManuVersion( ) {
        //存在生产版本字段时才重算
        Boolean isExistManuversion = isExistProperties("manuversion");
        if(!isExistManuversion){
            return;
        }
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("proorpurorg");
        DynamicObject material = (DynamicObject) this.getModel().getValue("material");
        Date unfoldBomDate = (Date) this.getModel().getValue("unfoldbomdate");
        if (supplyOrg == null || material == null || unfoldBomDate == null) {
            return;
        }

        long supplyOrgId = supplyOrg.getLong("id");
        material.getLong("id");
        BigDecimal orderQty = (BigDecimal) this.getModel().getValue("orderqty");
        DynamicObject configuredcode = (DynamicObject) this.getModel().getValue("configuredcode");
        DynamicObject auxproperty = (DynamicObject) this.getModel().getValue("auxproperty");

        Long configuredcodeId = 0L;
        if(configuredcode!=null){
            configuredcodeId = configuredcode.getLong("id");
        }

        Long auxpropertyId = 0L;
        if(auxproperty!=null){
            auxpropertyId = auxproperty.getLong("id");
        }

        //相同的不进行获取生产版本的sql操作
        StringBuilder sb = new StringBuilder();
        String cacheValue = sb.append(material.getLong("id")).append(supplyOrgId).append(unfoldBomDate)
                .append(orderQty).append(configuredcodeId).append(auxpropertyId).toString();
        String cacheManuversionFilter = this.getPageCache().get("cacheManuVersionFilter");
        if(cacheManuversionFilter!=null && cacheManuversionFilter.equals(cacheValue)){
            return;
        }
        this.getPageCache().put("cacheManuVersionFilter",cacheValue);

        DynamicObject manuVersion = this.getManuVersion(material.getLong("id"), supplyOrgId, unfoldBomDate, orderQty, configuredcodeId, auxpropertyId);
        if (manuVersion == null) {
            return;
        }
        this.getModel().setValue("manuversion", manuVersion.getLong("id"));
    }

    //更新副产品领用分录数量
    private void recalCulationCopentrysQty(DynamicObjectCollection copentrys,BigDecimal orderQty){
        this.getModel().beginInit();

        for (int i = 0; i <copentrys.size() ; i++) {
            final DynamicObject copentry = (DynamicObject) copentrys.get(i);
            BigDecimal copentryqty = copentry.getBigDecimal("copentryqty");
            BigDecimal copentryallqty = copentryqty.multiply(orderQty);
            this.getModel().setValue("copentryallqty",copentryallqty,i);
        }

        this.getModel().endInit();
        this.getView().updateView("copentry");
    }


    private void recalCulationQty(DynamicObject propertyValueCDDE, DynamicObject entry, int i, BigDecimal orderQty, boolean isRecalculationStandQty) {


        String wastagerateformula = entry.getString("wastagerateformula");
        int precision = 2;
        if (entry.getDynamicObject("entryunit") != null) {
            precision = entry.getDynamicObject("entryunit").get("precision") == null ? 2 : entry.getDynamicObject("entryunit").getInt("precision");
        }

        String entryqtytype = entry.getString("entryqtytype");
        BigDecimal useratio = (new BigDecimal("100")).divide(BigDecimal.valueOf(100L), 4, 4);
        BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
        BigDecimal entryfixscrap = entry.getBigDecimal("entryfixscrap");
        BigDecimal entryqtynumerator = entry.getBigDecimal("entryqtynumerator");
        BigDecimal entryqtydenominator = entry.getBigDecimal("entryqtydenominator");
        BigDecimal entrystandqty = entry.getBigDecimal("entrystandqty");

        if (isRecalculationStandQty) {
            //重算标准用量；分录上有替换计划时，
            //标准用量 = 原标准用量 *（修改后订单数量/修改前订单数量）。
            BigDecimal oldentrystandqty = entry.getBigDecimal("entrystandqty");
            entrystandqty = PlanOrderHelper.calculateStandQty(precision, entryqtytype, useratio, orderQty, entryqtynumerator, entryqtydenominator);
            //替换子件的标准用量。
            DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
            if(entryreplaceplan!=null){
                String newOrderQtyStr = this.getPageCache().get("neworderqty");
                String oldOrderQtyStr = this.getPageCache().get("oldorderqty");
                if(StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)){
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty,precision, 4);
                }
            }
        }

        //根据标准用量、损耗率和固定损耗计算需求数量
        BigDecimal entryrequireqty = PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, entrystandqty, entryscraprate, entryfixscrap);
        //有替代物料且替代数量大于0时，需求数量为0
        String entryrepmaterials = entry.getString("entryrepmaterials");
        BigDecimal entryrepqty = entry.getBigDecimal("entryrepqty");
        if(StringUtils.isNotBlank(entryrepmaterials) && BigDecimal.ZERO.compareTo(entryrepqty) < 0){
             entryrequireqty = BigDecimal.ZERO;
        }

        //损耗量 = 需求用量 - 无损耗需求用量 
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        this.getModel().beginInit();
        this.getModel().setValue("entrystandqty", entrystandqty, i);
        this.getModel().setValue("entryrequireqty", entryrequireqty, i);
        this.getModel().setValue("entrylossqty", entrylossqty, i);
        this.getModel().endInit();

        this.getView().updateView("entrystandqty", i);
        this.getView().updateView("entryrequireqty", i);
        this.getView().updateView("entrylossqty", i);
    }

    public void entryMaterialChange(Object newObject, int rowIndex) {
        if (rowIndex < 0) {
            return;
        }
        String entryMode = (String)this.getModel().getValue("entrymode", rowIndex);
        if (!(newObject instanceof DynamicObject)) {
            this.getModel().setValue("entryunit", (Object)null, rowIndex);
            this.getModel().setValue("entryversion", (Object)null, rowIndex);
            this.getModel().setValue("entryconfiguredcode", (Object)null, rowIndex);
            return;
        }
        DynamicObject entrymaterial = (DynamicObject)newObject;

        if (!StringUtils.equalsIgnoreCase(entryMode, "B")) {
            this.addNewEntryMaterialChange(entrymaterial, rowIndex);
        }

    }


    private void addNewEntryMaterialChange(DynamicObject entrymaterial, int rowIndex) {
        long entryMaterialId = entrymaterial.getLong("id");
        DynamicObject supplyOrg = DynamicObjDataUtil.getDataModelDynamicObjectData(this.getModel(), "proorpurorg");
        DynamicObject entryMaterialPlan = PlanOrderHelper.getMaterialInfo(Long.valueOf(entryMaterialId), Long.valueOf(supplyOrg == null ? 0L : supplyOrg.getLong("id")), "mpdm_materialplan",
                this.getMaterialPlanSelectFields(), null, null, false);
        DynamicObject entryMaterialMft = PlanOrderHelper.getMaterialMftInfo(entryMaterialId, supplyOrg == null ? 0L : supplyOrg.getLong("id"),
                "bd_materialmftinfo", this.getMaterialMftSelectFields(), null);
        DynamicObject unit = (DynamicObject)entrymaterial.getDynamicObject("baseunit");
        String entrysupplytype = "";
        DynamicObject supplyorg = null;
        String attr = "";
        BigDecimal wastagerate = BigDecimal.ZERO;
        String wastagerateformula = "";
        boolean entryisstockallot = false;
        Boolean entryIskeypart = false;

        if (entryMaterialMft != null) {
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
            entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
        }
        if (entryMaterialPlan != null) {
            attr = entryMaterialPlan.getString("materialattr");
            wastagerate = entryMaterialPlan.getBigDecimal("wastagerate");
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
            getModel().setValue("entrymaterialplanid", entryMaterialPlan.getPkValue());
            Long entrysupplyorgunitid = 0L;
            Long entrywarehouseId = 0L;
            Long entrylocationId = 0L;
            boolean enablePlanScope = isEnablePlanScope();
            if(enablePlanScope) {
                Map<String, Long> supplyInfoMap = getDefSupplerInfo(entryMaterialPlan,entrymaterial,entrymaterial,null,entryMaterialMft,supplyOrg);
                entrysupplyorgunitid = supplyInfoMap.get("entrysupplyorgunitid");
                entrywarehouseId = supplyInfoMap.get("entrywarehouse");
                entrylocationId = supplyInfoMap.get("entrylocation");
            }else{
                entrysupplyorgunitid = getDefaultEntrySupplyOrgUnitId(entryMaterialPlan);
            }

            getModel().setValue("entrysupplyorgunitid", entrysupplyorgunitid, rowIndex);
            getModel().setValue("entrywarehouse", entrywarehouseId, rowIndex);
            getModel().setValue("entrylocation", entrylocationId, rowIndex);

            getModel().setValue("entryisstockallot",entryisstockallot,rowIndex);

            getModel().setValue("wastagerateformula",wastagerateformula,rowIndex);
            getModel().setValue("entryunit", unit == null ? null : unit.getPkValue(), rowIndex);
            getModel().setValue("entrysupplytype", entrysupplytype, rowIndex);
            getModel().setValue("entryscraprate", wastagerate, rowIndex);
            getModel().setValue("iskeypart", entryIskeypart, rowIndex);
            DynamicObject proOrg = (DynamicObject)getModel().getValue("proorpurorg");
            if (proOrg != null && proOrg.getBoolean("fisinventory")) {
                supplyorg = proOrg;
            }

            if (!StringUtils.equalsIgnoreCase(MaterialAttrEnum.PURCHASEDPART.getValue(), attr)) {
                setControlEnable(Boolean.TRUE, "entryversion", rowIndex);
            } else {
                setControlEnable(Boolean.FALSE, "entryversion", rowIndex);
            }

            getModel().setValue("entryversion", null, rowIndex);
            this.getModel().setValue("entrysupplyorg", supplyorg == null ? null : supplyorg.getPkValue(), rowIndex);
            this.getModel().setValue("entryconfiguredcode", null, rowIndex);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("无物料计划信息，请先维护后再新增。", "PlanOrderEdit_10", "mpscmm-msplan-formplugin"));
            this.getModel().setValue("entrymaterial", (Object)null, rowIndex);
        }

    }
}
