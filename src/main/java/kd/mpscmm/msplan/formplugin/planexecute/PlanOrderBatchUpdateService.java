/*
 * Applies one new value for one chosen field to a batch of plan orders and saves them, returning a
 * map whose "error" entry maps order ids to messages and whose "success" entry lists saved ids.
 * batchUpdate loads the orders with the columns the field needs, keeps only draft orders (status
 * "A"), groups them by proorpurorg and fetches one WorkDayResult per group. Each field has its own
 * checks. Date changes cascade through the dealDataAfter* helpers: a new order date yields a start
 * date, a start date yields an end date, and an end date yields an available date. For
 * non-purchased materials these shifts use the work calendar's date-to-index maps. Orders that
 * pass are saved in one "save" operation, and save failures are merged into the same error map.
 */
package kd.mpscmm.msplan.formplugin.planexecute;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.formplugin.batchupd.BatchUpdateService;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单批量修改服务
 *
 */
public class PlanOrderBatchUpdateService extends BatchUpdateService {

    /**
     * Used only by parseDate, to log calendar date strings that do not match the DATETIME pattern.
     */
    private static final Log logger = LogFactory.getLog(PlanOrderBatchUpdateService.class);

    /** 单位精度*/
    public static final String UNIT_PRECISION = "precision";
    /** 单位精度类型*/
    public static final String UNIT_PRECISIONTYPE = "precisionaccount";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The pattern must
     * match the strings in WorkDayResult's index-to-date map, or parseDate returns null and the
     * date helpers report a format error.
     */
    private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

    /**
     * Both result collections are put into the map before any work, so every return path hands
     * back the same structure: "error" is a Map<Long, String> and "success" is a List<Long>. Ids
     * that the load does not return appear in neither collection.
     */
    @Override
    public Map<String, Object> batchUpdate(List<Long> dataIds, String entityNumber, DynamicObject property, Object newValue) {
        Map<String, Object> result = new HashMap<>();
        String dbField = property.getString("field");

        Map<Long, String> errorMap = Maps.newHashMapWithExpectedSize(100);
        result.put("error", errorMap);
        List<Long> successIds = new ArrayList<>(dataIds.size());
        result.put("success", successIds);
        Map<Long, List<DynamicObject>> orgDataMap = new HashMap<>(100);

        // 判断选择的字段是否存在于当前实体中
        DynamicObjectType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // When the chosen field is not a property of the entity, nothing is loaded. Every
        // requested id gets the same message, and the success list stays empty.
        DynamicProperty pro = dataEntityType.getProperty(dbField);
        if (pro == null) {
            for (Long dataId : dataIds) {
                errorMap.put(dataId, ResManager.loadKDString("计划订单批量修改失败：选择的字段不存在。", "PlanOrderBatchUpdateService_27", "mpscmm-msplan-formplugin", new Object[0]));
            }
            return result;
        }
        //查询订单相关字段
        String selectFields = PlanOrderHelper.getPlanOrderSelectFields();
        // The base column list from PlanOrderHelper is extended with the edited field and with the
        // columns its recalculation reads, such as the by-product and material entry quantities
        // for orderqty.
        String newSelectFields = getNewSelectFields(selectFields,dbField,dataEntityType);

        DynamicObject[] datas = BusinessDataServiceHelper.load(entityNumber, newSelectFields, new QFilter[]{new QFilter("id", "in", dataIds)});
        for (DynamicObject data : datas) {
            // Orders not in draft status "A" get an error and are never grouped, so they are never
            // saved.
            String billstatus = data.getString("billstatus");
            // 计划订单修改时，其单据状态必须是暂存。
            if (!"A".equals(billstatus)) {
                errorMap.put(data.getLong("id"), ResManager.loadKDString("计划订单批量修改失败：单据状态要为暂存状态，才允许批量修改。", "PlanOrderBatchUpdateService_30", "mpscmm-msplan-formplugin", new Object[0]));
                continue;
            }
            // 按照组织分组
            DynamicObject org = data.getDynamicObject("proorpurorg");
            Long orgId = org.getLong("id");
            // Grouping by the proorpurorg id lets PlanOrderHelper.getWorkDate run once per
            // organisation rather than once per order.
            orgDataMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(data);
        }
        List<DynamicObject> updateOrders = new ArrayList<>();
        //根据组织获取工作日历
        for (Map.Entry<Long, List<DynamicObject>> orgDatas : orgDataMap.entrySet()) {
            Long orgId = orgDatas.getKey();
            List<DynamicObject> orderDatas = orgDatas.getValue();
            WorkDayResult workDate = PlanOrderHelper.getWorkDate(orgId);
            // These two dates are the calendar's own bounds, not order fields. The date cases
            // below reject new values outside them before any recalculation.
            Date startdate = workDate.getStartDate();
            Date enddate = workDate.getEndDate();
            for (DynamicObject data : orderDatas) {
                // ordValue is the order's current value of the edited field, read before data.set
                // overwrites it, so the ordertype rules can compare the old value with the new
                // one.
                Object ordValue = data.get(dbField);
                Long planorderId = data.getLong("id");
                String billno = data.getString("billno");
                DynamicObject materialPlan = data.getDynamicObject("materialplanid");
                // Each case does one of two things. It records an error and continues, which
                // leaves the order out of updateOrders, or it sets the field and adds the order.
                // Helpers may already have changed dependent fields on an order that is then
                // rejected, but only orders in updateOrders reach the save.
                switch (dbField) {
                    //物料属性
                    case "ordertype":
                        // 从外购不能变成自制或外协，反过来可以
                        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(ordValue) && (MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(newValue) || MaterialAttrEnum.FABRICATEDPART.getValue().equals(newValue))) {
                            // Messages built this way carry a %s that String.format fills with the
                            // bill number.
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”订单类型不支持从外购修改成自制、外协。", "PlanOrderBatchUpdateService_0", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // Only a change from fabricated or external processing to purchased clears
                        // the version, BOM, BOM unfold date and material entries. Every other
                        // allowed change, including setting the same value again, just sets the
                        // value.
                        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(newValue) && (MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equals(ordValue) || MaterialAttrEnum.FABRICATEDPART.getValue().equals(ordValue))) {
                            data.set(dbField, newValue);
                            //更改物料属性后处理单据中相应字段
                            dealDataAfterOrderType(data);
                        }else {
                            data.set(dbField, newValue);
                        }
                        updateOrders.add(data);

                        break;
                    //开始日期
                    case "startdate":
                        // orderdate is the order's own preparation date. A null order date rejects
                        // the new start date, just as a later one does.
                        Date orderdate = data.getDate("orderdate");
                        if (!(newValue instanceof Date)) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期类型错误。", "PlanOrderBatchUpdateService_9", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // 开工日期不能早于计划准备日期
                        if (orderdate == null || orderdate.compareTo((Date) newValue) > 0) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期必须大于计划准备日期。", "PlanOrderBatchUpdateService_10", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // The new start must lie within the calendar's start and end bounds. The
                        // bounds themselves are included, because compareTo rejects only strictly
                        // earlier or strictly later values.
                        if (startdate == null || startdate.compareTo((Date) newValue) > 0 || enddate == null || enddate.compareTo((Date) newValue) < 0) {
                            errorMap.put(planorderId,String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_22", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // The new start date drives a new end date, and then the end date just
                        // written into data drives the available date. The start date itself is
                        // set only after both helpers succeed. Helper errors may contain a %s,
                        // which String.format fills with billno.
                        String error = dealDataAfterStartDate(data, newValue, materialPlan, workDate);
                        if (StringUtils.isNotBlank(error)) {
                            errorMap.put(planorderId, String.format(error, billno));
                        } else {
                            // This reads the end date that dealDataAfterStartDate has just
                            // written, not the loaded one.
                            Date endDate = data.getDate("enddate");
                            error = dealDataAfterEndDate(data, endDate, materialPlan, workDate);
                            if (StringUtils.isNotBlank(error)) {
                                errorMap.put(planorderId, String.format(error, billno));
                            } else {
                                data.set(dbField, newValue);
                                updateOrders.add(data);
                            }
                        }
                        break;
                    case "enddate":
                        // The current start date must exist and must not be after the new end
                        // date. An equal date is accepted.
                        Date startDate = data.getDate("startdate");
                        if (!(newValue instanceof Date)) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期类型错误。", "PlanOrderBatchUpdateService_2", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // 完工日期不能早于计划开始日期
                        if (startDate == null || startDate.compareTo((Date) newValue) > 0) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期必须大于计划开始日期。", "PlanOrderBatchUpdateService_3", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // This applies the same inclusive calendar-bound check as the startdate
                        // case, here to the new end date.
                        if (startdate == null || startdate.compareTo((Date) newValue) > 0 || enddate == null || enddate.compareTo((Date) newValue) < 0) {
                            errorMap.put(planorderId,String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_20", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // Only the available date depends on the end date, so one helper call
                        // covers the cascade here.
                        String error2 = dealDataAfterEndDate(data, newValue, materialPlan, workDate);
                        if (StringUtils.isNotBlank(error2)) {
                            errorMap.put(planorderId, String.format(error2, billno));
                        } else {
                            data.set(dbField, newValue);
                            updateOrders.add(data);
                        }
                        break;
                    case "orderdate":
                        // The order date path has no calendar-bound check of its own.
                        // dealDataAfterStartDate always looks the start date up in the calendar.
                        // dealDataAfterOrderDate and dealDataAfterEndDate do so only for
                        // non-purchased materials.
                        if (!(newValue instanceof Date)) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期类型错误。", "PlanOrderBatchUpdateService_23", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        // This is a chain of three steps: order date to start date, that start
                        // date to end date, and that end date to available date. The first error
                        // stops the chain, and the order is not saved.
                        String error3 = dealDataAfterOrderDate(data, newValue, materialPlan, workDate);
                        if (StringUtils.isNotBlank(error3)) {
                            errorMap.put(planorderId, String.format(error3, billno));
                        } else {
                            Date startDate1 = data.getDate("startdate");
                            // The start date is read back after dealDataAfterOrderDate has written
                            // it, so the end date follows the shifted start date rather than the
                            // loaded one.
                            String error4 = dealDataAfterStartDate(data, startDate1, materialPlan, workDate);
                            if (StringUtils.isNotBlank(error4)) {
                                errorMap.put(planorderId, String.format(error4, billno));
                            } else {
                                Date endDate = data.getDate("enddate");
                                String error5 = dealDataAfterEndDate(data, endDate, materialPlan, workDate);
                                if (StringUtils.isNotBlank(error5)) {
                                    errorMap.put(planorderId, String.format(error5, billno));
                                } else {
                                    data.set(dbField, newValue);
                                    updateOrders.add(data);
                                }
                            }
                        }
                        break;

                    case "orderqty":
                        if (!(newValue instanceof BigDecimal)) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”订单数量类型错误。", "PlanOrderBatchUpdateService_11", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        BigDecimal oldOrderQty = data.getBigDecimal("orderqty");
                        BigDecimal orderQty = (BigDecimal) newValue;
                        DynamicObject unit = data.getDynamicObject("unit");
                        // The quantity is rounded to the unit's precision with HALF_UP before
                        // anything is derived from it. For example, 10.125 with precision 2
                        // becomes 10.13.
                        orderQty = orderQty.setScale(unit.getInt(UNIT_PRECISION), RoundingMode.HALF_UP);
                        data.set(dbField, orderQty);
                        // oldOrderQty was read before the set, so the entry recalculation can see
                        // both the old and the new quantity. dealDataAfterYield then writes
                        // endproqty again with the same product.
                        dealDataAfterOrderQty(data, oldOrderQty, workDate);
                        dealDataAfterYield(data);
                        updateOrders.add(data);
                        break;
                    case "yield":
                        // yield has no type check. endproqty is recomputed from the stored
                        // orderqty and the new yield.
                        data.set(dbField, newValue);
                        dealDataAfterYield(data);
                        updateOrders.add(data);

                        break;
                    //跟踪号
                    case "tracknumber":
                        // datasource is in the loaded columns only because getNewSelectFields adds
                        // it for tracknumber. Only the value "B" blocks the change; any other
                        // value, including null, lets the new track number through.
                        String datasource = data.getString("datasource");
                        //数据来源为计算产生时，跟踪号不允许修改
                        if ("B".equals(datasource)) {
                            errorMap.put(planorderId, String.format(ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”数据来源为计算产生不允许修改。", "PlanOrderBatchUpdateService_1", "mpscmm-msplan-formplugin", new Object[0]), billno));
                            continue;
                        }
                        data.set(dbField, newValue);
                        updateOrders.add(data);
                        break;
                    default:
                        // Any other field is set without checks or dependent recalculation.
                        data.set(dbField, newValue);
                        updateOrders.add(data);
                }
            }
        }
        // This maps primary key to order, so save errors, which carry only a pk value, can be
        // matched back to a bill number.
        Map<Object, DynamicObject> updateOrderMap = new HashMap<>(updateOrders.size());
        for (DynamicObject updateOrder : updateOrders) {
            updateOrderMap.put(updateOrder.getPkValue(),updateOrder);
        }

        // 保存计划订单实体
        OperateOption option = OperateOption.create();
        OperationResult operationResult = null;
        //使用该变量表示为批量修改时保存;
        option.setVariableValue("batchUpdate","batchUpdate");
        //使用该变量表示为允许记录修改日志;
        option.setVariableValue("islog","islog");
        try {
            // All passing orders go into a single save call.
            operationResult = OperationServiceHelper.executeOperate("save", entityNumber, updateOrders.toArray(new DynamicObject[0]), option);
            //记录保存成功订单信息
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            for (Object successPkId : successPkIds) {
                // The ids the save reports as saved are converted through their text form to Long.
                // They are added even when isSuccess is false.
                successIds.add(Long.valueOf(successPkId.toString()));
            }

            if (!operationResult.isSuccess()) {
                //保存失败记录失败信息
                StringBuilder error = new StringBuilder();
                // The message starts with a template holding a %s for the bill number, followed by
                // the operation's general message. Per-order details are appended below.
                error.append(ResManager.loadKDString("计划订单批量修改保存失败：计划订单编码：%s", "PlanOrderBatchUpdateService_12", "mpscmm-msplan-formplugin", new Object[0]));
                if (StringUtils.isNotBlank(operationResult.getMessage())) {
                    error.append(operationResult.getMessage());
                }
                List<IOperateInfo> allErrors = operationResult.getAllErrorOrValidateInfo();
                // With no per-order details, failInfoUpdate gives the same message to every order
                // sent to save.
                if (allErrors == null || allErrors.size() == 0) {
                    failInfoUpdate(error.toString(), updateOrders, errorMap);
                } else {
                    for (IOperateInfo info : allErrors) {
                        Object pkValue = info.getPkValue();
                        // Entries with no pk, or whose pk is already in successIds, get no
                        // message.
                        if (successIds.contains(pkValue) || pkValue == null) {
                            continue;
                        }
                        Long errorOrderId = Long.valueOf(pkValue.toString());
                        DynamicObject errorOrder = updateOrderMap.get(pkValue);
                        // An order that already has a message gets the new detail appended, so
                        // several messages for one order accumulate, each followed by "\n\r". Only
                        // the first is built from the template with billno.
                        String errorStr = errorMap.get(errorOrderId);
                        if (StringUtils.isBlank(errorStr)) {
                            StringBuilder infoerror = new StringBuilder();
                            errorStr = String.format( infoerror.append(error).append(info.getMessage()).append("\n\r").toString(), errorOrder.getString("billno"));
                        } else {
                            StringBuilder infoerror = new StringBuilder();
                            errorStr = infoerror.append(errorStr).append(info.getMessage()).append("\n\r").toString();
                        }
                        errorMap.put(errorOrderId, errorStr);
                    }
                }
            }
        } catch (Exception e) {
            //记录异常信息
            String errorStr = ResManager.loadKDString("计划订单批量修改保存失败：计划订单编码“%s”异常信息为", "PlanOrderBatchUpdateService_7", "mpscmm-msplan-formplugin", new Object[0]);
            // Any exception from the save marks every order sent to save as failed. The message is
            // the template with a %s for the bill number, followed by the exception text and a
            // retry hint.
            StringBuilder error = new StringBuilder();
            error.append(errorStr);
            error.append(String.format(ResManager.loadKDString("%s，请稍后再试。", "PlanOrderBatchUpdateService_8", "mpscmm-msplan-formplugin", new Object[0]), e.getMessage()));
            failInfoUpdate(error.toString(), updateOrders, errorMap);
        }
        return result;
    }

    /**
     * Builds the comma-separated column list for the load. The edited field is appended only when
     * its name does not already occur anywhere as text in selectFields. Fields whose recalculation
     * reads extra columns add them too; cases with only a break add nothing.
     */
    private String getNewSelectFields(String selectFields,String dbField, DynamicObjectType dataEntityType){
        //添加界面选择修改的字段到查询字段中
        StringBuilder fields = new StringBuilder(selectFields);
        if(!selectFields.contains(dbField)){
            fields.append(',').append(dbField);
        }

        //新增依赖字段
        switch (dbField){
            case "tracknumber":
                //跟踪号更新前需判断来源
                fields.append(',').append("datasource");
                break;
            case "ordertype":
                //物料属性更新时需清空版本
                fields.append(',').append("ecnversion");
                break;
            case "enddate":
                break;
            case "startdate":
                break;
            case "orderqty":
                //订单数量时如果存在副产品需要按比例重新计算副产品数量
                fields.append(',').append("copentry").append('.').append("copentryallqty");
                fields.append(',').append("copentry").append('.').append("copentryqty");
                //订单数量变更时，需要重新计算用料清单中的损耗数量和实发数量，需要用到以下字段值
                fields.append(',').append("entryentity").append('.').append("wastagerateformula");
                fields.append(',').append("entryentity").append('.').append("entryqtytype");
                fields.append(',').append("entryentity").append('.').append("entryfixscrap");
                fields.append(',').append("entryentity").append('.').append("entryqtynumerator");
                fields.append(',').append("entryentity").append('.').append("entryqtydenominator");
                fields.append(',').append("entryentity").append('.').append("entryrepmaterials");
                fields.append(',').append("entryentity").append('.').append("entryrepqty");
                fields.append(',').append("entryentity").append('.').append("entrylossqty");
                break;
            case "orderdate":
                break;
            case "yield":
                break;
            default:
                break;
        }
        return fields.toString();
    }


    /**
     * 失败信息设置
     */
    private void failInfoUpdate(String error, List<DynamicObject> updateOrders, Map<Long, String> errorMap) {
        // Gives every order in updateOrders the same message. It is filled with the order's billno
        // only when the message has exactly one %s followed by more text. split drops trailing
        // empty parts, so "A%sB" gives 2 parts and is formatted, while "A%s" gives 1 part and is
        // kept as is.
        for (DynamicObject planorder : updateOrders) {
            String errorStr = error;
            if (error == null) {
                continue;
            }
            if (error.split("%s").length == 2) {
                errorStr = String.format(error, planorder.getString("billno"));
            }
            Long orderId = planorder.getLong("id");
            // Stored messages are cut to at most 450 characters.
            if (errorStr.length() > 450) {
                errorStr = errorStr.substring(0, 450);
            }
            errorMap.put(orderId, errorStr);
        }
    }



    /**
     * 处理修改订单数量后相关字段
     */
    private void dealDataAfterOrderQty(DynamicObject newPlanOrder, BigDecimal oldOrderQty, WorkDayResult workDate) {
        // endproqty is set from the new quantity and the yield first. Material entries are
        // recalculated only when materiallock is false, while by-product quantities are always
        // passed to the helper with the new order quantity.
        String materialattr = newPlanOrder.getString("ordertype");
        BigDecimal newOrderQty = newPlanOrder.getBigDecimal("orderqty");
        BigDecimal yield = newPlanOrder.getBigDecimal("yield");
        newPlanOrder.set("endproqty", newOrderQty.multiply(yield));
        DynamicObjectCollection planOrderEntrys = newPlanOrder.getDynamicObjectCollection("entryentity");
        Boolean materiallock = newPlanOrder.getBoolean("materiallock");
        if (!materiallock) {
            dealMaterialEntry(planOrderEntrys, newPlanOrder, materialattr, workDate, newOrderQty, oldOrderQty);
        }
        //处理副产品
        DynamicObjectCollection copEntrys = newPlanOrder.getDynamicObjectCollection("copentry");
        // The copentry quantity columns this helper reads are loaded only because
        // getNewSelectFields adds them for orderqty.
        PlanOrderHelper.recalCulationCopentrysQty(copEntrys,newOrderQty);
    }

    /**
     * 处理计划订单物料分录
     */
    private void dealMaterialEntry(DynamicObjectCollection planOrderEntrys, DynamicObject planOrder, String materialattr, WorkDayResult workDate, BigDecimal newOrderQty, BigDecimal oldOrderQty) {
        // The start date is read from the order itself, so entry requirement dates follow its
        // current start date. A null or empty entry collection leaves nothing to recalculate.
        Date startDate = planOrder.getDate("startdate");
        if (planOrderEntrys == null || planOrderEntrys.isEmpty()) {
            return;
        }
        for (int j = 0; j < planOrderEntrys.size(); j++) {
            DynamicObject planOrderEntry = planOrderEntrys.get(j);
            //按计划开始日期重算物料分录的需求日期
            recalCulationDate(planOrderEntry, startDate, materialattr, workDate);
            DynamicObject entryreplaceplan = planOrderEntry.getDynamicObject("entryreplaceplan");
            BigDecimal entryrequireqty = planOrderEntry.getBigDecimal("entryrequireqty");
            // Entries with a replacement plan and a zero required quantity skip the quantity
            // recalculation. Their requirement date has still been reset above.
            if (entryreplaceplan != null && BigDecimal.ZERO.compareTo(entryrequireqty) == 0) {
                continue;
            }
            //重算物料分录数量
            PlanOrderHelper.recalCulationQty(planOrderEntry, planOrder, planOrderEntry, j, newOrderQty, oldOrderQty);
        }
    }

    /**
     * 物料分录中需求日期处理
     */
    private void recalCulationDate(DynamicObject planOrderEntry, Date startDate, String materialattr, WorkDayResult workDate) {
        //重算需求日期：采购物料：需求日期=计划开始日期+分录提前期；自制、外协物料：按工作日历从计划开始日期顺延分录提前期个工作日
        planOrderEntry.set("entryrequiredate", startDate);
        // The requirement date written just above is the fallback, so every early return below
        // leaves it equal to the start date. Purchased materials add the lead time through
        // PlanOrderHelper.getDate without the calendar. Other materials move leadtime positions
        // along the calendar index; for example, a start at index 10 with lead time 3 takes the
        // date at index 13.
        Integer leadtime = planOrderEntry.getInt("entryleadtime");
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            Date reqDate = PlanOrderHelper.getDate(startDate, leadtime);
            planOrderEntry.set("entryrequiredate", reqDate);
            return;
        }
        Map<String, Integer> dateIndexMap = workDate.getDateIndexMap();
        Map<Integer, String> indexdateMap = workDate.getIndexdateMap();
        //无法按计划日历计算时，需求日期保留为计划开始日期
        if (dateIndexMap == null) {
            return;
        }
        //查找index
        Integer index = getIndex(dateIndexMap, startDate, workDate);
        // A start date with no index of its own and no later working day found before the calendar
        // end gives null, and the fallback stays.
        if (index == null) {
            return;
        }
        Integer newIndex = index + leadtime;
        String reqDateStr = indexdateMap.get(newIndex);
        // An index beyond the calendar's last working day has no date, so the fallback stays.
        if (reqDateStr == null) {
            return;
        }
        Date reqDate = parseDate(reqDateStr);
        if (reqDate == null) {
            return;
        }
        planOrderEntry.set("entryrequiredate", reqDate);
    }

    /**
     * When the text does not match the pattern, this logs and returns null. Callers either report
     * a format error or keep their fallback date.
     */
    private static Date parseDate(String reqDateStr) {
        Date reqDate = null;
        try {
            reqDate = DATETIME.get().parse(reqDateStr);
        } catch (ParseException e) {
            logger.error("日期转换错误", e);
        }
        return reqDate;
    }

    /**
     * 处理修改订单日期后相关字段值
     */
    private String dealDataAfterOrderDate(DynamicObject data, Object newValue, DynamicObject materialPlan, WorkDayResult workDate) {
        // Without a material plan, the start date simply equals the new order date. Otherwise
        // preprocessingtime is rounded up to whole days, so 1.2 becomes 2. Purchased materials add
        // these days to the order date directly; other materials add them as calendar index
        // positions.
        String error = "";
        if (materialPlan == null) {
            data.set("startdate", newValue);
            return error;
        }

        String materialattr = materialPlan.getString("materialattr");
        BigDecimal preprocessingtime = materialPlan.getBigDecimal("preprocessingtime");
        int days = (preprocessingtime.setScale(0, RoundingMode.UP)).intValue();
        Date orderDate = (Date) newValue;

        //开始日期：采购物料：开始日期=计划准备日期+前处理时间；自制、外协物料：按工作日历从计划准备日期顺延前处理时间个工作日

        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            Date startDate = PlanOrderHelper.getDate(orderDate, days);
            data.set("startdate", startDate);
            return error;
        }

        Map<String, Integer> dateIndexMap = workDate.getDateIndexMap();
        Map<Integer, String> indexdateMap = workDate.getIndexdateMap();

        // Only non-purchased materials reach this point, and they need the calendar maps. A
        // missing date-index map is reported as an unset calendar.
        if (dateIndexMap == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：默认计划日历未设置。", "PlanOrderBatchUpdateService_31", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }

        //计划准备日期在默认计划日历内
        Integer index = getIndex(dateIndexMap, orderDate, workDate);
        // An order date on a day missing from the map takes the next working day's index through
        // getIndex. Only a date with no index and no working day found before the calendar end
        // fails here.
        if (index == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划准备日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_4", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        // Each index step is one working day. For example, index 20 plus 2 days reads the date at
        // index 22, which fails when index 22 is past the calendar's last entry.
        Integer newIndex = index + days;
        String startDateStr = indexdateMap.get(newIndex);
        if (startDateStr == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_5", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        Date startDate = parseDate(startDateStr);
        if (startDate == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期格式转换错误。", "PlanOrderBatchUpdateService_24", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        data.set("startdate", startDate);
        return error;
    }

    /**
     * Without a material plan, the end date equals the new start date, and every entry's
     * requirement date is set to it. Otherwise the calendar lookup runs before the material
     * attribute is checked, so even purchased materials need a calendar in which the start date,
     * or a later working day, has an index.
     */
    private String dealDataAfterStartDate(DynamicObject data, Object newValue, DynamicObject materialPlan, WorkDayResult workDate) {
        String error = "";
        if (materialPlan == null) {
            data.set("enddate", newValue);
            //处理物料分录，将需求日期修改为计划开始日期
            DynamicObjectCollection planOrderEntrys = data.getDynamicObjectCollection("entryentity");
            for (int j = 0; j < planOrderEntrys.size(); j++) {
                DynamicObject planOrderEntry = planOrderEntrys.get(j);
                planOrderEntry.set("entryrequiredate", newValue);
            }
            return error;
        }
        //根据计划开始日期计算计划完成日期
        Date startDate = (Date) newValue;
        Map<String, Integer> dateIndexMap = workDate.getDateIndexMap();
        Map<Integer, String> indexdateMap = workDate.getIndexdateMap();

        if (dateIndexMap == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：默认计划日历未设置。", "PlanOrderBatchUpdateService_31", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }

        //计划开始日期在默认计划日历内
        Integer index = getIndex(dateIndexMap, startDate, workDate);
        if (index == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划开始日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_22", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }

        String materialattr = materialPlan.getString("materialattr");
        String leadtimetype = materialPlan.getString("leadtimetype");
        BigDecimal fixedleadtime = materialPlan.getBigDecimal("fixedleadtime");
        BigDecimal changeleadtime = materialPlan.getBigDecimal("changeleadtime");
        BigDecimal changebatchqty = materialPlan.getBigDecimal("changebatch");
        // Lead time type "A" (any case) uses the fixed lead time, and any type other than "A" or
        // "B" means zero days. Type "B" needs a positive order quantity and scales the variable
        // lead time by orderqty / changebatch. For example, qty 260 with changeleadtime 2 and
        // changebatch 100 gives 5.2, which rounds up to 6 days.
        BigDecimal leadtime = BigDecimal.ZERO;
        if (StringUtils.equalsIgnoreCase("A", leadtimetype)) {
            leadtime = fixedleadtime;
        } else if (StringUtils.equalsIgnoreCase("B", leadtimetype)) {
            BigDecimal orderqty = data.getBigDecimal("orderqty");
            if (orderqty.compareTo(BigDecimal.ZERO) <= 0) {
                error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”当物料有变动提前期，请先录入订单数量。", "PlanOrderBatchUpdateService_6", "mpscmm-msplan-formplugin", new Object[0]);
                return error;
            }
            leadtime = orderqty.multiply(changeleadtime).divide(changebatchqty, 10, RoundingMode.UP);
        }
        int days = leadtime.setScale(0, RoundingMode.UP).intValue();
        //计划完成日期：采购物料：计划完成日期=计划开始日期+提前期；自制、外协物料：按工作日历从计划开始日期顺延提前期个工作日
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            // Purchased materials return here, without recalculating the entry requirement dates.
            Date endDate = PlanOrderHelper.getDate(startDate, days);
            data.set("enddate", endDate);
            return error;
        }
        // For other materials, the end date is the start index plus days working days along the
        // calendar.
        Integer newIndex = index + days;
        String endDateStr = indexdateMap.get(newIndex);
        if (endDateStr == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_20", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        Date endDate = parseDate(endDateStr);
        if (endDate == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划完成日期格式转换错误。", "PlanOrderBatchUpdateService_21", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        data.set("enddate", endDate);
        //处理物料分录
        DynamicObjectCollection planOrderEntrys = data.getDynamicObjectCollection("entryentity");
        for (int j = 0; j < planOrderEntrys.size(); j++) {
            DynamicObject planOrderEntry = planOrderEntrys.get(j);
            recalCulationDate(planOrderEntry, startDate, materialattr, workDate);
        }
        return error;
    }

    /**
     * 获取日期在计划日历中的index，日期不在日历中时向后查找最近的工作日
     */
    private Integer getIndex(Map<String, Integer> dateIndexMap, Date date, WorkDayResult workDate) {
        // Looks up the date's index by its formatted text. If it is missing, the method tries each
        // following day in turn and returns the first one that has an index. The scan covers
        // offsets 1 to days-1, where days is the number of whole 24-hour periods up to the
        // calendar end. A date on or after the end therefore yields null. For example, a date
        // absent from the map whose next day is absent but whose day after that is present returns
        // the index at offset 2.
        Date endDate = workDate.getEndDate();
        String dateStr = PlanOrderHelper.formatDateTime(date);
        Integer index = dateIndexMap.get(dateStr);
        if (index == null) {
            Long endDateLong = endDate.getTime();
            Long dateLong = date.getTime();
            long days = (endDateLong - dateLong) / 24 / 60 / 60 / 1000;
            for (int i = 1; i < days; i++) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                calendar.add(Calendar.DATE, i);
                Date newdate = calendar.getTime();
                String newDateStr = PlanOrderHelper.formatDateTime(newdate);
                index = dateIndexMap.get(newDateStr);
                if (index != null) {
                    return index;
                }
            }
            return index;
        }
        return index;

    }

    /**
     * 根据物料属性，检验周期/后处理提前期，完成日期计算可用日期
     */
    private String dealDataAfterEndDate(DynamicObject data, Object newValue, DynamicObject materialPlan, WorkDayResult workDate) {
        // Without a material plan, the available date equals the new end date. Otherwise the
        // inspection lead time and postprocessing time are summed and rounded up, so 1.5 + 0.3 =
        // 1.8 gives 2 days. Purchased materials add these days to the end date directly; other
        // materials add them as working-day positions in the calendar.
        String error = "";
        if (materialPlan == null) {
            data.set("availabledate", newValue);
            return error;
        }
        String materialattr = materialPlan.getString("materialattr");
        BigDecimal testleadtime = materialPlan.getBigDecimal("inspectionleadtime");
        BigDecimal postprocessingtime = materialPlan.getBigDecimal("postprocessingtime");
        Integer days = testleadtime.add(postprocessingtime).setScale(0, RoundingMode.UP).intValue();
        Date endDate = (Date) newValue;

        //可用日期：采购物料：可用日期=计划完成日期+检验提前期+后处理时间；自制、外协物料：按工作日历从计划完成日期顺延检验提前期与后处理时间之和个工作日
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            Date availableDate = PlanOrderHelper.getDate(endDate, days);
            data.set("availabledate", availableDate);
            return error;
        }

        Map<String, Integer> dateIndexMap = workDate.getDateIndexMap();
        Map<Integer, String> indexdateMap = workDate.getIndexdateMap();

        if (dateIndexMap == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：默认计划日历未设置。", "PlanOrderBatchUpdateService_31", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }

        //获取完成日期的index,计算可用日期的index，获取可用日期
        //完成日期需在默认计划日历范围内
        Integer index = getIndex(dateIndexMap, endDate, workDate);
        if (index == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划可用日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_17", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        // 可用日期的index=完成日期的index+检验提前期与后处理时间之和
        Integer newIndex = index + days;
        String availableDateStr = indexdateMap.get(newIndex);
        // 可用日期必须在默认计划日历范围内
        if (availableDateStr == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划可用日期是默认计划日历范围之外的日期。", "PlanOrderBatchUpdateService_18", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        Date availableDate = parseDate(availableDateStr);
        if (availableDate == null) {
            error = ResManager.loadKDString("计划订单批量修改失败：计划订单编码“%s”计划可用日期格式转换错误。", "PlanOrderBatchUpdateService_19", "mpscmm-msplan-formplugin", new Object[0]);
            return error;
        }
        data.set("availabledate", availableDate);
        return error;
    }

    /**
     * 处理良率字段
     */
    private void dealDataAfterYield(DynamicObject data) {
        //成品数量=订单数量*良率
        data.set("endproqty", data.getBigDecimal("orderqty").multiply(data.getBigDecimal("yield")));
    }

    /**
     * 处理物料属性字段引起的变化：清空版本、BOM、BOM展开日期及用料清单分录
     */
    private void dealDataAfterOrderType(DynamicObject data) {
        //版本
        data.set("ecnversion", null);
        //BOM
        data.set("bom", null);
        //BOM展开日期
        data.set("unfoldbomdate", null);
        //用料清单分录
        DynamicObjectCollection dynamicObjectCollection = data.getDynamicObjectCollection("entryentity");
        // The whole material entry collection is emptied, so the order is saved with no material
        // entries.
        if (!dynamicObjectCollection.isEmpty()) {
            dynamicObjectCollection.clear();
        }
    }
}
