package kd.mpscmm.msplan.formplugin.planexecute;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.param.AppParam;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class PlanOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, TabSelectListener{
    private static final Log log = LogFactory.getLog(PlanOrderEdit.class);


    /**
     * 父项物料物料清单变化后联动修改子项、附件
     *
     * @param oldObject
     * @param newObject
     * @param propertyValueCDDE
     */
    private void bomChange(Object oldObject, Object newObject, DynamicObject propertyValueCDDE) {
        /*
         * BOM清空逻辑
         */
        if (! (newObject instanceof DynamicObject)) {
            String needFinConfigBom = getPageCache().get("cacheNeedFindConfigBom");
            if ("true".equals(needFinConfigBom)) {
                findConfigBomAndUnfold();
                getPageCache().remove("cacheNeedFindConfigBom");
            }
            else {
                Boolean isExist = this.isExistProperties("ecnversion");
                if (isExist) {
                    setControlEnable(Boolean.FALSE, "ecnversion", -1);
                    getModel().setValue("ecnversion", null);
                }
                deleteBOMEntryData(null);
                deleteCopEntryData();
            }
        }
        else {
            /*
             * 取值
             */
            DynamicObject bom = (DynamicObject) newObject;
            bom = BusinessDataServiceHelper.loadSingle(bom.getLong("id"), "pdm_mftbom", PlanOrderHelper.selectBOMPropertites());

            /*
             * ECN 是否存在
             */
            Boolean isExist = this.isExistProperties("ecnversion");
            if (isExist) {
                setControlEnable(Boolean.TRUE, "ecnversion", -1);
                getModel().setValue("ecnversion", bom.get("ecn"));
            }

            /*
             * 数量
             */
            BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");

            /*
             * 展BOM日期
             */
            Date date2 = (Date) getModel().getValue("unfoldbomdate");

            /*
             * 开始日期
             */
            Date startDate = DynamicObjDataUtil.getDataModelDateData(getModel(), "startdate");
            /*
             * 生产组织
             */
            DynamicObject dept = (DynamicObject) getModel().getValue("proorpurorg");
            if (startDate == null) {
                startDate = getRecentWorkDate(new Date());
            }
            if (startDate == null) {
                startDate = new Date();
            }

            Map<String, Date> requireDateMap = new HashMap<>();
            requireDateMap.put(bom.getPkValue().toString(), startDate);
            DynamicObject material = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "material");
            if (material == null) {
                return;
            }
            DynamicObject palnorder = getModel().getDataEntity();
            Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
            Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
            List<DynamicObject> bomEntrys = PlanOrderHelper.getBomChildEntryInfo(bom, palnorder, orderQty, date2, dept == null ? 0 : dept.getLong("id"), requireDateMap,standQtyMap,requireQtyMap);
            createNewEntry(bom, bomEntrys, orderQty, requireDateMap, standQtyMap,requireQtyMap);
            /*
             * 描述：创建附加
             */
            DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
            createCopEntry(copentrys, orderQty, date2);
        }
        loadCopEntry();
    }

    /**
     * 通过展BOM服务寻找BOM并展开
     */
    private void findConfigBomAndUnfold() {
        DynamicObject planOrder = (DynamicObject) getModel().getDataEntity();
        DynamicObject supplyOrg = (DynamicObject) getModel().getValue("proorpurorg");
        long supplyOrgId = supplyOrg.getLong("id");
        Date startDate = (Date) getModel().getValue("startdate");
        if (startDate == null) {
            startDate = getRecentWorkDate(new Date());
        }
        if (startDate == null) {
            startDate = new Date();
        }
        Map<String, Date> requireDateMap = new HashMap<>();
        Map<Long, BigDecimal> standQtyMap = new HashMap<>(16);
        Map<Long, BigDecimal> requireQtyMap = new HashMap<>(16);
        Tuple<Long, List<DynamicObject>> bomAndChildEntryInfo = PlanOrderHelper.getBomAndChildEntryInfo(planOrder, supplyOrgId, requireDateMap, startDate,standQtyMap,requireQtyMap);
        Long bomId = bomAndChildEntryInfo.item1;
        if (bomId == null || bomId == 0L) {
            log.info("通过展BOM服务未找到BOM");
            return;
        }

        DynamicObject bom = BusinessDataServiceHelper.loadSingleFromCache(bomId, "pdm_mftbom");
        getModel().beginInit();
        getModel().setValue("bom", bom);
        getModel().endInit();
        getView().updateView("bom");
        getView().updateView("bomversion");

        /*
         * ECN 是否存在
         */
        Boolean isExist = this.isExistProperties("ecnversion");
        if (isExist) {
            setControlEnable(Boolean.TRUE, "ecnversion", -1);
            getModel().setValue("ecnversion", bom.get("ecn"));
        }

        /*
         * 数量
         */
        BigDecimal orderQty = (BigDecimal) getModel().getValue("orderqty");

        /*
         * 展BOM日期
         */
        Date date2 = (Date) getModel().getValue("unfoldbomdate");
        createNewEntry(bom, bomAndChildEntryInfo.item2, orderQty, requireDateMap, standQtyMap,requireQtyMap);
        /*
         * 描述：创建附加
         */
        DynamicObjectCollection copentrys = bom.getDynamicObjectCollection("copentry");
        createCopEntry(copentrys, orderQty, date2);
    }

    /**
     * 创建附录子项
     *
     * @param bomCopentrys
     * @param orderQty 订单数量
     * @param date 展BOM日期
     */
    private void createCopEntry(DynamicObjectCollection bomCopentrys, BigDecimal orderQty, Date date) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        /*
         * 无论集合是否为空先删除原数据
         */
        deleteCopEntryData();
        model.beginInit();
        TableValueSetter vs = getCopEntryTv();
        int seq = 1;
        for (DynamicObject bomCopentry : bomCopentrys) {
            /*
             * 设置信息
             */
            setCopEntryVs(vs, bomCopentry, seq, orderQty, date);
        }
        model.batchCreateNewEntryRow("copentry", vs);
        model.endInit();
        getView().updateView("copentry");
    }

    /**
     * 设置子项值
     *
     * @param vs
     * @param bomCopentry
     * @param seq
     * @param orderQty
     * @param date
     */
    private void setCopEntryVs(TableValueSetter vs, DynamicObject bomCopentry, int seq, BigDecimal orderQty, Date date) {
        /*
         * 描述：取数
         */
        String copentrytype = bomCopentry.getString("copentrytype");
        DynamicObject copentrymaterial = bomCopentry.getDynamicObject("copentrymaterial");
        DynamicObject copentryversion = bomCopentry.getDynamicObject("copentryversion");
        DynamicObject copentryunit = bomCopentry.getDynamicObject("copentryunit");
        BigDecimal copentryqty = bomCopentry.getBigDecimal("copentryqty");
        BigDecimal copentryallqty = copentryqty.multiply(orderQty);
        DynamicObject copentryoperation = bomCopentry.getDynamicObject("copentryoperation");
        Date copentryvaliddate = bomCopentry.getDate("copentryvaliddate");
        Date copentryinvaliddate = bomCopentry.getDate("copentryinvaliddate");
        if (copentryvaliddate == null || copentryinvaliddate == null) {
            return;
        }
        if (copentryvaliddate.compareTo(date) > 0 || copentryinvaliddate.compareTo(date) < 0) {
            return;
        }
        DynamicObject copentryauxproperty = bomCopentry.getDynamicObject("copentryauxproperty");
        Boolean isExist = this.isExistProperties("copentryremark");
        DynamicObject material = copentrymaterial.getDynamicObject("masterid");
        Object[] params;
        params = new Object[] { seq, copentrytype, material.getPkValue(), copentryversion == null ? 0 : copentryversion.getPkValue(), copentryunit == null ? 0 : copentryunit.getPkValue(), copentryqty, copentryallqty, copentryoperation == null ? 0 : copentryoperation.getPkValue(), copentryvaliddate, copentryinvaliddate, copentryauxproperty == null ? 0 : copentryauxproperty.getPkValue() };
        if (isExist) {
            String copentryremark = bomCopentry.getLocaleString("copentryremark").getLocaleValue();
            List<Object> paramsList = new ArrayList<>(Arrays.asList(params));
            paramsList.add(copentryremark);
            params = paramsList.toArray(new Object[] {});
        }
        vs.addRow(params);
    }

    /**
     * 获取附录明细行描述对象
     *
     * @return
     */
    private TableValueSetter getCopEntryTv() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("copentrytype");
        vs.addField("copentrymaterial");
        vs.addField("copentryversion");
        vs.addField("copentryunit");
        vs.addField("copentryqty");
        vs.addField("copentryallqty");
        vs.addField("copentryoperation");
        vs.addField("copentryvaliddate");
        vs.addField("copentryinvaliddate");
        vs.addField("copentryauxproperty");
        Boolean isExist = this.isExistProperties("copentryremark");
        if (isExist) {
            vs.addField("copentryremark");
        }
        return vs;
    }

    /**
     * 删除附录明细行的数据
     */
    private void deleteCopEntryData() {
        getModel().deleteEntryData("copentry");
    }

    /**
     * 获取tv
     *
     * @return
     */
    private TableValueSetter getTv() {
        TableValueSetter vs = new TableValueSetter();
        vs.addField("seq");
        vs.addField("entrymode");
        vs.addField("entrytype");
        vs.addField("entrymaterial");
        vs.addField("entryversion");
        vs.addField("entryunit");
        vs.addField("entryqtytype");
        vs.addField("entryqtynumerator");
        vs.addField("entryqtydenominator");
        vs.addField("entrystandqty");
        vs.addField("entryrequireqty");
        vs.addField("entryrequiredate");
        vs.addField("entryfixscrap");
        vs.addField("entryscraprate");
        vs.addField("entrylossqty");
        vs.addField("entrysupplytype");
        vs.addField("entrysupplyorg");
        vs.addField("entrybomid");
        vs.addField("entrybomentryid");
        vs.addField("entrymaterialplanid");
        vs.addField("entryreplaceplan");
        vs.addField("entryisreplace");
        vs.addField("entryreplacestra");
        vs.addField("entryreplacemethod");
        vs.addField("entryreplacematerial");
        vs.addField("entryreplacepriority");
        vs.addField("wastagerateformula");
        vs.addField("entryleadtime");
        vs.addField("entryconfiguredcode");
        vs.addField("entryauxproperty");
        vs.addField("entrysupplyorgunitid");
        vs.addField("entrywarehouse");
        vs.addField("entrylocation");
        vs.addField("entryisstockallot");
        vs.addField("entryisjumplevel");
        vs.addField("entryparentmaterial");
        vs.addField("entryuseratio");
        vs.addField("iskeypart");
        return vs;
    }

    private String getIskeypartSource(Long orgId) {

        String iskeypartsourceStr = (String) getPageCache().get("iskeypartsource");
        if (iskeypartsourceStr == null) {
            String iskeypartsource = "A";
            AppParam appParam = new AppParam("0MBBBZ1L5IAW", orgId);
            Map<String, Object> mrpParam = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            if (mrpParam.get("iskeypartsource") != null) {
                iskeypartsource = mrpParam.get("iskeypartsource").toString();
            }
            getPageCache().put("iskeypartsource", iskeypartsource);
            return iskeypartsource;
        }
        else {
            return iskeypartsourceStr;
        }
    }

    private void setVs(TableValueSetter vs, DynamicObject bom, DynamicObject bomEntry, int seq, BigDecimal orderQty, Map<String, Date> requireDateMap, Map<Object, DynamicObject> materialEntry, Map<Object, DynamicObject> materialmftMap, Map<Object, DynamicObject> entryMaterialPlans, Map<Object, DynamicObject> entryMaterialMfts, Map<String, Long> supplyInfoMap, Map<Object, DynamicObject> materialMap, Map<Long, BigDecimal> standQtyMap,Map<Long, BigDecimal> requireQtyMap,Map<Long, Map<String, BigDecimal> > replaceplanReplacepriorityUseratio) {
        /*
         * 物料：master表的FID
         */
        Long materialId = ((Long) bomEntry.getLong("entry.entrymaterialid"));
        if (materialId == null || materialId == 0) {
            return;
        }

        DynamicObject masterid = materialMap.get(materialId);
        DynamicObject entryMaterialPlan = entryMaterialPlans.get(materialId);
        DynamicObject entryMaterialMft = entryMaterialMfts.get(materialId);

        /*
         * 配置号
         */
        Long entryConfiguredcodeId = bomEntry.getLong("entry.entryconfiguredcode");
        Long entryAuxpropertyId = bomEntry.getLong("entry.entryauxproperty");
        Long entryId = bomEntry.getLong("entry.id");
        /*
         * 描述：损耗计算公式
         */
        String wastagerateformula = "";
        if (entryMaterialPlan != null) {
            wastagerateformula = entryMaterialPlan.getString("wastagerateformula");
        }
        if (StringUtils.isBlank(wastagerateformula)) {
            wastagerateformula = "B";
        }
        Integer leadtime = bomEntry.getInt("entry.entryleadtime");
        Long entryunitId = bomEntry.getLong("entry.entryunit");
        Long entryversionId = bomEntry.getLong("entry.entryversion");
        String entryqtytype = bomEntry.getString("entry.entryqtytype");
        BigDecimal entryqtynumerator = bomEntry.getBigDecimal("entry.entryqtynumerator");
        BigDecimal entryqtydenominator = bomEntry.getBigDecimal("entry.entryqtydenominator");
        /*
         * 描述：默认2位小数
         */
        int precision = 2;
        if (bomEntry.get("entry.entryunit.precision") != null) {
            precision = bomEntry.getInt("entry.entryunit.precision");
        }

        /*
         * 描述：小数点处理方式默认四舍五入
         */
        int roundMode = BigDecimal.ROUND_HALF_UP;
        if (bomEntry.get("entry.entryunit.precisionaccount") != null) {

            String precisionAccount = bomEntry.getString("entry.entryunit.precisionaccount");
            if ("2".equals(precisionAccount)) {
                roundMode = BigDecimal.ROUND_DOWN;
            }
            else if ("3".equals(precisionAccount)) {
                roundMode = BigDecimal.ROUND_UP;
            }
        }
        /*
         * 描述：损耗比例
         */
        BigDecimal entryscraprate = bomEntry.getBigDecimal("entry.entryscraprate");
        /*
         * 描述：损耗量
         */
        BigDecimal entryfixscrap = bomEntry.getBigDecimal("entry.entryfixscrap");
        //计划数量
        BigDecimal entrystandqty = standQtyMap.getOrDefault(entryId, BigDecimal.ZERO);
        //替代方案
        Long entryreplaceplanId = bomEntry.getLong("entry.entryreplaceplan");
        /*
         * 描述：替换策略
         */
        String entryreplacestra = "";
        /*
         * 描述：替换方式
         */
        String entryreplacemethod = "";
        /*
         *变更的订单详先找+原订单量+变化后量
         */
        DynamicObject oldEntry = null;
        if (materialId != null && materialId != 0) {
            //已有行
            oldEntry = materialEntry.get(materialId);
        }
        //计划数量
        BigDecimal qty = BigDecimal.ZERO;
        if (entryreplaceplanId != null && entryreplaceplanId != 0) {
            entryreplacemethod = bomEntry.getString("entry.entryreplaceplan.replacemethod");
            entryreplacestra = bomEntry.getString("entry.entryreplaceplan.replacestra");
            if (oldEntry != null) {
                String newOrderQtyStr = (String) getPageCache().get("neworderqty");
                String oldOrderQtyStr = (String) getPageCache().get("oldorderqty");
                if (StringUtils.isNotBlank(newOrderQtyStr) && StringUtils.isNotBlank(oldOrderQtyStr)) {
                    BigDecimal newOrderQty = new BigDecimal(newOrderQtyStr);
                    BigDecimal oldOrderQty = new BigDecimal(oldOrderQtyStr);
                    BigDecimal oldentrystandqty = oldEntry.getBigDecimal("entrystandqty");
                    entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, BigDecimal.ROUND_HALF_UP);
                }
            }
        }
        /*
         * 需求数量
         */
        BigDecimal entryrequireqty = requireQtyMap.get(entryId);
        /*
         * 描述：需求日期
         */
        Date date = requireDateMap.get(entryId.toString());
        if (date == null) {
            date = new Date();
        }

        /*
         * 描述：供应方式
         */
        String entrysupplytype = bomEntry.getString("entry.entrysupplytype");
        /*
         * 描述：供应组织
         */
        DynamicObject mtfOrg = (DynamicObject) getModel().getValue("proorpurorg");
        Long entrysupplyorgId = mtfOrg.getLong("id");
        String entryisreplace = bomEntry.getString("entry.entryisreplace");
        if ("true".equals(entryisreplace)) {
            entryrequireqty = BigDecimal.ZERO;
            entrystandqty = BigDecimal.ZERO;
        }
        // 损耗量=需求数量 - 标准需求数量
        BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
        /*
         * 描述：是否库存调拨
         */
        boolean entryisstockallot = false;
        if (entryMaterialMft != null) {
            entryisstockallot = entryMaterialMft.getBoolean("isstockallot");
        }
        String iskeypartSource = getIskeypartSource(entrysupplyorgId);
        Boolean entryIskeypart = null;
        if ("A".equals(iskeypartSource) && entryMaterialMft != null) {
            // 取物料制造信息上的关键物料属性
            entryIskeypart = entryMaterialMft.getBoolean("iskeypart");
        }
        else if ("B".equals(iskeypartSource) && bomEntry != null) {
            // 取BOM单据中选择的关键物料属性
            entryIskeypart = bomEntry.getBoolean("entry.entryiskey");
        }
        /*
         * 供货组织
         */
        boolean enablePlanScope = isEnablePlanScope();
        Long entrysupplyorgunitid = enablePlanScope ? supplyInfoMap.get("entrysupplyorg") : Long.valueOf(getDefaultEntrySupplyOrgUnitId(entryMaterialPlan));
        Long entrywarehouseId = enablePlanScope ? supplyInfoMap.get("entrywarehouse") : Long.valueOf(0L);
        Long entrylocationId = enablePlanScope ? supplyInfoMap.get("entrylocation") : Long.valueOf(0L);
        int reppriority = bomEntry.getInt("entry.reppriority");
        String entryisreplaceplanmm = bomEntry.getString("entry.entryisreplaceplanmm");
        String entryMode = "B";
        String entrytype = "A";
        //使用比例
        BigDecimal entryUseratio = BigDecimal.valueOf(100.0);
        if (entryreplaceplanId != null && entryreplaceplanId != 0) {
            if (qty != null && BigDecimal.ZERO.compareTo(qty) != 0) {
                entryUseratio = entryrequireqty.multiply(BigDecimal.valueOf(100)).divide(qty, 4, BigDecimal.ROUND_HALF_UP);
            }
            else {
                entryUseratio = BigDecimal.ZERO;
            }
        }
        else {
            entryUseratio = BigDecimal.valueOf(100.0);
        }
        if (entryreplaceplanId != null && entryreplaceplanId > 0) {
            Map<String, BigDecimal> replacepriorityUseratio = replaceplanReplacepriorityUseratio.get(entryreplaceplanId);
            String replacepriority = bomEntry.getString("entry.reppriority");
            if (replacepriorityUseratio == null) {
                entryUseratio = BigDecimal.ZERO;
            }
            else {
                entryUseratio = replacepriorityUseratio.getOrDefault(replacepriority, BigDecimal.ZERO);
            }
        }
        else {
            entryUseratio = BigDecimal.valueOf(100.0);
        }
        boolean entryisjumplevel = bomEntry.getBoolean("entry.entryisjumplevel");
        Long entryparentmaterialId = (Long) bomEntry.getLong("materialid");
        vs.addRow(new Object[] { seq, entryMode, entrytype, masterid.getPkValue(), entryversionId, entryunitId,
                entryqtytype, entryqtynumerator, entryqtydenominator, entrystandqty, entryrequireqty, date,
                entryfixscrap, entryscraprate, entrylossqty, entrysupplytype, entrysupplyorgId, bom == null ? 0 : bom.getPkValue(), entryId, entryMaterialPlan == null ? 0 : entryMaterialPlan.getPkValue(), entryreplaceplanId, entryisreplace, entryreplacestra, entryreplacemethod, entryisreplaceplanmm, reppriority, wastagerateformula, leadtime, entryConfiguredcodeId, entryAuxpropertyId, entrysupplyorgunitid, entrywarehouseId, entrylocationId, entryisstockallot, entryisjumplevel, entryparentmaterialId, entryUseratio, entryIskeypart });
    }
}
