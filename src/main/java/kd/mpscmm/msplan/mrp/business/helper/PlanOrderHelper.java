/*
 * Static helpers used by plan-order screens and operations. They load audited, enabled material
 * plan and manufacturing records for an organization, preferring records that organization
 * created. They build a working-day index from the organization's default plan calendar and shift
 * dates along it. They also compute component standard and demand quantities, expand a
 * manufacturing BOM into component rows, read drop configurations and write drop logs. The
 * calendar-based date methods rebuild the working-day index through getWorkDate on every call,
 * with no caching. BOM expansion writes its results into maps the caller owns, and quantity
 * recalculation writes straight into the entry passed in.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;

/**
 * 计划订单帮助类：物料计划信息、物料生产信息、计划日历工作日、子件用量与BOM展开
 */
public class PlanOrderHelper {

    /**
     * Dates are keyed by this full date-time text. Every date is cut to midnight before
     * formatting, so equal days always give equal keys.
     */
    private static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    // 子件分录查询字段（行的键即为这些字段名）
    private static final String BOM_ENTRY_FIELDS = "entry.id, entry.entrymaterialid, entry.entrymaterial, entry.entryconfiguredcode,"
            + " entry.entryauxproperty, entry.entryleadtime, entry.entryunit, entry.entryunit.precision, entry.entryunit.precisionaccount,"
            + " entry.entryversion, entry.entryqtytype, entry.entryqtynumerator, entry.entryqtydenominator, entry.entryscraprate,"
            + " entry.entryfixscrap, entry.entryreplaceplan, entry.entryreplaceplan.replacemethod, entry.entryreplaceplan.replacestra,"
            + " entry.entrysupplytype, entry.entryisreplace, entry.entryiskey, entry.reppriority, entry.entryisreplaceplanmm,"
            + " entry.entryisjumplevel, entry.entrysupplyorg, entry.entrywarehouse, entry.entrylocation, entry.entryvaliddate,"
            + " entry.entryinvaliddate, materialid";

    /**
     * All members are static, and the private constructor stops instances from being made.
     */
    private PlanOrderHelper() {
    }

    // ---- 物料计划信息、物料生产信息 ----------------------------------------------------------------------------

    public static DynamicObject getMaterialInfo(long materialId, long orgId, String entity, String selectFields, IPageCache cache) {
        // Passes no order type, so the cache key ends in an empty segment and records of any
        // material attribute can match.
        return getMaterialInfo(materialId, orgId, entity, selectFields, cache, null, false);
    }

    /**
     * 组织可用的（已审核、可用）物料计划信息，订单类型不为空时只取该物料属性的；页面缓存中按 物料|组织|订单类型 记下其主键
     */
    public static DynamicObject getMaterialInfo(long materialId, long orgId, String entity, String selectFields, IPageCache cache,
            String orderType, boolean flag) {
        // Example: material 1001 in org 7 with no order type gives the key "1001|7|". One JSON
        // object per entity number holds all such keys.
        String cacheKey = materialId + "|" + orgId + "|" + (orderType == null ? "" : orderType);
        JSONObject cached = null;
        if (cache != null) {
            String value = cache.get(entity);
            // The page cache stores, per entity number, one JSON object that maps keys to ids. The
            // whole object is therefore parsed, updated and written back as a unit.
            cached = value == null ? new JSONObject() : JSON.parseObject(value);
            Long id = cached.getLong(cacheKey);
            if (id != null) {
                // An id of 0 records an earlier lookup that found nothing, so null is returned
                // without querying again. Any other id is reloaded through the platform's data
                // cache.
                return id == 0L ? null : BusinessDataServiceHelper.loadSingleFromCache(id, entity);
            }
        }
        List<QFilter> filters = materialFilters(entity, Collections.singletonList(materialId), orgId);
        if (StringUtils.isNotBlank(orderType)) {
            filters.add(new QFilter("materialattr", "=", orderType));
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load(entity, selectFields, filters.toArray(new QFilter[0]));
        // Several records can match, because the base-data filter admits shared records as well as
        // the org's own; pickOwn decides between them.
        DynamicObject info = pickOwn(infos, orgId);
        if (cache != null) {
            // A miss is cached as 0 so that a later call can tell "looked up, none found" apart
            // from "not yet looked up".
            cached.put(cacheKey, info == null ? 0L : info.getLong("id"));
            cache.put(entity, cached.toJSONString());
        }
        return info;
    }

    /**
     * 批量取物料计划信息，按物料主键
     */
    public static Map<Object, DynamicObject> getMaterialInfos(List<Long> materialIds, long orgId, String entity, String fields, boolean flag) {
        return byMaterial(entity, fields, materialIds, orgId);
    }

    /**
     * 组织可用的（已审核、可用）物料生产信息
     */
    public static DynamicObject getMaterialMftInfo(long materialId, long orgId, String entity, String fields, IPageCache cache) {
        // Looks up the single material in the grouped map. A material with no matching record is
        // absent from the map, so the result is null.
        return byMaterial(entity, fields, Collections.singletonList(materialId), orgId).get(materialId);
    }

    /**
     * 批量取物料生产信息，按物料主键
     */
    public static Map<Object, DynamicObject> getMaterialMftInfos(List<Long> materialIds, long orgId, String entity, String fields) {
        return byMaterial(entity, fields, materialIds, orgId);
    }

    private static List<QFilter> materialFilters(String entity, List<Long> materialIds, long orgId) {
        List<QFilter> filters = new ArrayList<>();
        // The filter is on masterid, so the ids passed in are material master ids, and byMaterial
        // groups its results by the same field.
        filters.add(new QFilter("masterid", "in", materialIds));
        // Adds the platform's base-data scope for the org, which can admit records shared to it as
        // well as the org's own.
        filters.add(BaseDataServiceHelper.getBaseDataFilter(entity, orgId));
        filters.add(new QFilter("status", "=", "C"));
        filters.add(new QFilter("enable", "=", "1"));
        return filters;
    }

    private static Map<Object, DynamicObject> byMaterial(String entity, String fields, List<Long> materialIds, long orgId) {
        Map<Long, List<DynamicObject>> infos = new HashMap<>();
        // Runs one query for all ids. Records are grouped per master id first, so each material
        // gets its own choice between an org-created and a shared record.
        for (DynamicObject info : BusinessDataServiceHelper.load(entity, fields, materialFilters(entity, materialIds, orgId).toArray(new QFilter[0]))) {
            infos.computeIfAbsent(info.getLong("masterid"), k -> new ArrayList<>()).add(info);
        }
        Map<Object, DynamicObject> result = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> e : infos.entrySet()) {
            // Map keys are the Long master ids, so callers must look up with Long or long values.
            result.put(e.getKey(), pickOwn(e.getValue().toArray(new DynamicObject[0]), orgId));
        }
        return result;
    }

    /**
     * 组织自己创建的优先，其次共享的
     */
    private static DynamicObject pickOwn(DynamicObject[] infos, long orgId) {
        DynamicObject shared = null;
        for (DynamicObject info : infos) {
            // Returns at the first record created by orgId. Otherwise the first record seen is
            // kept as the fallback, and an empty array gives null.
            if (info.getLong("createorg") == orgId) {
                return info;
            }
            shared = shared == null ? info : shared;
        }
        return shared;
    }

    // ---- 辅助属性、菜单参数 ------------------------------------------------------------------------------------

    /**
     * 不传辅助属性时：物料是否有影响计划的辅助属性；
     * 传入辅助属性时：其值是否缺少影响计划的辅助属性（缺少时不能按辅助属性找BOM）
     */
    public static boolean dealAuxptyEntry(DynamicObject material, DynamicObject auxpty) {
        // Example: must keys [A]. A value of {"A":..,"B":..} contains A, so the result is false. A
        // value of {"B":..}, or a blank value, gives true.
        List<String> mustKeys = getAuxptyEntryMust(material);
        if (auxpty == null) {
            return !mustKeys.isEmpty();
        }
        String value = auxpty.getString("value");
        JSONObject values = StringUtils.isBlank(value) ? new JSONObject() : JSON.parseObject(value);
        return !values.keySet().containsAll(mustKeys);
    }

    /**
     * 物料上影响计划的辅助属性（键）
     */
    public static List<String> getAuxptyEntryMust(DynamicObject material) {
        List<String> keys = new ArrayList<>();
        // A null material, or one loaded without the auxptyentry property, yields an empty list.
        // That makes dealAuxptyEntry return false for a null auxpty.
        if (material == null || !material.containsProperty("auxptyentry")) {
            return keys;
        }
        for (DynamicObject aux : material.getDynamicObjectCollection("auxptyentry")) {
            // Only rows flagged as affecting planning and naming a property count. Duplicate keys
            // are kept as they come.
            if (aux.getBoolean("isaffectplan") && StringUtils.isNotBlank(aux.getString("auxpty"))) {
                keys.add(aux.getString("auxpty"));
            }
        }
        return keys;
    }

    /**
     * 打开页面时菜单传入的参数
     */
    public static String getMenuParams(IFormView view, String key) {
        // Returns null when the menu did not pass the parameter; any other value comes back
        // through toString.
        Object value = view.getFormShowParameter().getCustomParam(key);
        return value == null ? null : value.toString();
    }

    // ---- 计划日历 ----------------------------------------------------------------------------------------------

    private static QFilter[] calendarFilters(long orgId) {
        return new QFilter[]{new QFilter("createorg", "=", orgId), new QFilter("isfault", "=", "1"),
                new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
    }

    /**
     * 组织的默认计划日历
     */
    public static Set<Long> getCalendarIds(long orgId) {
        Set<Long> ids = new HashSet<>();
        // Any number of default calendars can match and all their ids are returned, whereas
        // getWorkDate uses only the first one loaded.
        for (DynamicObject calendar : QueryServiceHelper.query("mrp_plancalendar", "id", calendarFilters(orgId))) {
            ids.add(calendar.getLong("id"));
        }
        return ids;
    }

    /**
     * 默认计划日历的工作日：有效期内按周休息日排除，日期分录（1 工作日 2 半工作日 3 节假日 4 休息日）优先；
     * 无日历时各项为空
     */
    public static WorkDayResult getWorkDate(Long orgId) {
        WorkDayResult result = new WorkDayResult();
        DynamicObject[] calendars = BusinessDataServiceHelper.load("mrp_plancalendar", "id,expiringyearfrom,expiringmonthfrom,"
                + "expiringyearto,expiringmonthto,issunrest,ismonrest,istuerest,iswedrest,isthurest,isfrirest,issatrest,"
                + "dateentry.workdate,dateentry.datetype", calendarFilters(orgId));
        // With no default calendar the result is returned without dates or maps, and the lookups
        // in getIndex then yield null.
        if (calendars.length == 0) {
            return result;
        }
        DynamicObject calendar = calendars[0];
        Calendar day = Calendar.getInstance();
        day.clear();
        // Stored month fields are 1-based while Calendar months are 0-based, hence the minus one.
        // clear() zeroes the time, so the walk starts at midnight on the first day of the
        // from-month.
        day.set(calendar.getInt("expiringyearfrom"), calendar.getInt("expiringmonthfrom") - 1, 1);
        Calendar end = Calendar.getInstance();
        end.clear();
        // Passing the 1-based to-month unchanged lands on the first day of the following month,
        // and Calendar rolls month 12 into January of the next year. Stepping back one day then
        // makes the range end on the last day of the to-month.
        end.set(calendar.getInt("expiringyearto"), calendar.getInt("expiringmonthto"), 1);
        end.add(Calendar.DATE, -1);
        // Indexed by DAY_OF_WEEK minus one. DAY_OF_WEEK is 1 for Sunday, so Sunday maps to
        // issunrest.
        String[] restKeys = {"issunrest", "ismonrest", "istuerest", "iswedrest", "isthurest", "isfrirest", "issatrest"};
        Map<String, String> dateTypes = new HashMap<>();
        for (DynamicObject entry : calendar.getDynamicObjectCollection("dateentry")) {
            // Entry dates are cut to midnight so that their keys match the days produced by the
            // walk.
            dateTypes.put(formatDateTime(getCompDate(entry.getDate("workdate"))), entry.getString("datetype"));
        }
        Map<String, Integer> dateIndexMap = new HashMap<>();
        Map<Integer, String> indexdateMap = new TreeMap<>();
        result.setStartDate(day.getTime());
        result.setEndDate(end.getTime());
        int index = 0;
        while (!day.after(end)) {
            String date = formatDateTime(day.getTime());
            String type = dateTypes.get(date);
            // A date entry overrides the weekly rule: types 1 and 2 count as working and any other
            // type as rest. Without an entry, the weekday's rest flag decides.
            boolean work = type == null ? !calendar.getBoolean(restKeys[day.get(Calendar.DAY_OF_WEEK) - 1]) : "1".equals(type) || "2".equals(type);
            if (work) {
                // Only working days get indexes, numbered 0, 1, 2 and so on without gaps, so
                // adding n to an index moves n working days. Example: if Saturday and Sunday rest,
                // Friday's index plus 1 is Monday's.
                dateIndexMap.put(date, index);
                indexdateMap.put(index++, date);
            }
            day.add(Calendar.DATE, 1);
        }
        result.setDateIndexMap(dateIndexMap);
        result.setIndexdateMap(indexdateMap);
        return result;
    }

    public static String formatDateTime(Date date) {
        // Creates a new formatter on each call, because SimpleDateFormat keeps mutable state while
        // it formats.
        return new SimpleDateFormat(DATETIME_PATTERN).format(date);
    }

    private static Date parseDateTime(String date) {
        try {
            return new SimpleDateFormat(DATETIME_PATTERN).parse(date);
        } catch (java.text.ParseException e) {
            // Unparseable text yields null, which callers pass on as "no date".
            return null;
        }
    }

    /**
     * 日期去掉时分秒
     */
    public static Date getCompDate(Date date) {
        // Works in the default time zone and zeroes the hours, minutes, seconds and milliseconds.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * 日期在工作日中的序号，不是工作日时取其后最近工作日的；日历范围外为 null
     */
    private static Integer getIndex(WorkDayResult workDay, Date date) {
        if (workDay.getDateIndexMap() == null || date == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(getCompDate(date));
        if (day.getTime().before(workDay.getStartDate())) {
            return null;
        }
        // Walks forward one day at a time to the first working day. Example: with weekends
        // resting, a Saturday maps to Monday's index. Reaching the calendar's end without finding
        // one gives null.
        while (!day.getTime().after(workDay.getEndDate())) {
            Integer index = workDay.getDateIndexMap().get(formatDateTime(day.getTime()));
            if (index != null) {
                return index;
            }
            day.add(Calendar.DATE, 1);
        }
        return null;
    }

    private static Date getWorkDay(WorkDayResult workDay, Integer index) {
        // An index past the last working day, or below 0, has no entry and so gives null.
        String date = index == null ? null : workDay.getIndexdateMap().get(index);
        return date == null ? null : parseDateTime(date);
    }

    /**
     * 日期或其后最近的工作日；日历范围外为 null
     */
    public static Date getRecentWorkDate(Date date, long orgId) {
        WorkDayResult workDay = getWorkDate(orgId);
        return getWorkDay(workDay, getIndex(workDay, date));
    }

    /**
     * 顺延工作日：外购件按自然日，其余按默认计划日历的工作日；日历范围外为 null
     */
    public static Date getToWorkDateToDate(int days, Date date, long orgId, String materialattr) {
        // Purchased parts add plain calendar days and never read the plan calendar, so this branch
        // does not return null for a non-null date.
        if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
            return getDate(date, days);
        }
        return getToWorkDate(days, date, orgId);
    }

    /**
     * 可用日期：完成日期顺延检验与后处理天数，规则同 getToWorkDateToDate
     */
    public static Date getToWorkDateToLastDate(int days, Date date, long orgId, String materialattr) {
        return getToWorkDateToDate(days, date, orgId, materialattr);
    }

    /**
     * 按默认计划日历从工作日顺延若干工作日
     */
    public static Date getToWorkDate(Integer days, Date workDate, Long orgId) {
        WorkDayResult workDay = getWorkDate(orgId);
        Integer index = getIndex(workDay, workDate);
        // Example: a date on working index 5 with days 3 lands on index 8. Negative days step
        // back, and landing outside 0 to the last index gives null.
        return index == null ? null : getWorkDay(workDay, index + days);
    }

    /**
     * 默认计划日历的最后一天
     */
    public static Date getLastDateToDate(long orgId) {
        // Returns whatever end date getWorkDate stored; it sets one only when a default calendar
        // is found.
        return getWorkDate(orgId).getEndDate();
    }

    /**
     * 加自然日
     */
    public static Date getDate(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Negative days move the date back, and Calendar handles month and year rollover.
        c.add(Calendar.DATE, days);
        return c.getTime();
    }

    /**
     * 子件需求日期：外购件为开始日期加提前期自然日，其余按工作日顺延；算不出时为开始日期
     */
    public static Date getReqDate(Date startDate, Integer leadtime, long orgId, String materialattr) {
        if (startDate == null) {
            return null;
        }
        // A missing lead time counts as 0, so a non-purchased date is moved to the nearest working
        // day on or after the start.
        int days = leadtime == null ? 0 : leadtime;
        Date reqDate = getToWorkDateToDate(days, startDate, orgId, materialattr);
        // When the calendar cannot place the date, the start date itself becomes the requirement
        // date instead of null.
        return reqDate == null ? startDate : reqDate;
    }

    // ---- 用量 --------------------------------------------------------------------------------------------------

    /**
     * 标准用量：变动用量（A）= 订单数量 × 分子 / 分母 × 使用比例；固定用量 = 分子 / 分母 × 使用比例
     */
    public static BigDecimal calculateStandQty(int precision, String qtyType, BigDecimal useRatio, BigDecimal orderQty,
            BigDecimal numerator, BigDecimal denominator) {
        BigDecimal num = numerator == null ? BigDecimal.ZERO : numerator;
        // A missing or zero denominator yields zero at the unit precision instead of dividing by
        // zero.
        if (denominator == null || denominator.signum() == 0) {
            return BigDecimal.ZERO.setScale(precision, RoundingMode.HALF_UP);
        }
        BigDecimal qty = num.multiply(useRatio == null ? BigDecimal.ONE : useRatio);
        // Any type other than "B", including null, is treated as variable and scaled by the order
        // quantity. A null order quantity then makes the result zero.
        if (!"B".equals(qtyType)) {
            qty = qty.multiply(orderQty == null ? BigDecimal.ZERO : orderQty);
        }
        // Example: numerator 4, denominator 1, ratio 1, order 10, precision 2 gives 40.00, while
        // type B with the same values gives 4.00. Dividing last means only one rounding step
        // occurs.
        return qty.divide(denominator, precision, RoundingMode.HALF_UP);
    }

    /**
     * 需求数量：损耗公式 A = 标准用量 / (1 - 损耗率) + 固定损耗；B（默认）= 标准用量 × (1 + 损耗率) + 固定损耗
     */
    public static BigDecimal calculateDemadQty(String wastageFormula, int precision, boolean flag, BigDecimal standQty,
            BigDecimal scrapRate, BigDecimal fixScrap) {
        BigDecimal std = standQty == null ? BigDecimal.ZERO : standQty;
        BigDecimal rate = scrapRate == null ? BigDecimal.ZERO : scrapRate;
        BigDecimal qty;
        // Formula A applies only while the rate is below 1. At 1 or more it would divide by zero
        // or give a negative result, so the B path is used instead.
        if ("A".equals(wastageFormula) && BigDecimal.ONE.compareTo(rate) > 0) {
            // Divides with six extra digits so that the final rounding to precision is the one
            // that matters. Example: 10 / (1 - 0.1) = 11.111111, which then rounds to 11.11.
            qty = std.divide(BigDecimal.ONE.subtract(rate), precision + 6, RoundingMode.HALF_UP);
        } else {
            qty = std.multiply(BigDecimal.ONE.add(rate));
        }
        // Example for B: 10.00 × 1.1 + 0 gives 11.00. A standard quantity of 40 with rate 0 and
        // fixed scrap 2 gives 42.00.
        return qty.add(fixScrap == null ? BigDecimal.ZERO : fixScrap).setScale(precision, RoundingMode.HALF_UP);
    }

    // ---- BOM ---------------------------------------------------------------------------------------------------

    public static String selectBOMPropertites() {
        // Header and co-product fields loaded for a BOM; the component fields are queried
        // separately in getBomChildEntryInfo.
        return "id, number, material, materialid, type, version, ecn, configuredcode, auxproperty, copentry.copentrytype,"
                + " copentry.copentrymaterial, copentry.copentryversion, copentry.copentryunit, copentry.copentryqty,"
                + " copentry.copentryoperation, copentry.copentryvaliddate, copentry.copentryinvaliddate, copentry.copentryauxproperty";
    }

    /**
     * 展开BOM：展BOM日期有效的子件行，并按BOM分录主键算出需求日期、标准用量与需求数量
     */
    public static List<DynamicObject> getBomChildEntryInfo(DynamicObject bom, DynamicObject planOrder, BigDecimal orderQty, Date unfoldDate,
            long orgId, Map<String, Date> requireDateMap, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
        // The caller must first store the BOM's start date under the BOM id's text, as
        // getBomAndChildEntryInfo does. If that key is missing, every requirement date comes out
        // null.
        Date startDate = requireDateMap.get(bom.getPkValue().toString());
        // The query flattens the BOM into one row per component entry, with the entry fields under
        // the "entry." prefix, as listed in BOM_ENTRY_FIELDS.
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_mftbom", BOM_ENTRY_FIELDS,
                new QFilter[]{new QFilter("id", "=", bom.getPkValue())});
        List<DynamicObject> entries = new ArrayList<>(rows.size());
        List<Long> materialIds = new ArrayList<>();
        for (DynamicObject row : rows) {
            Date valid = row.getDate("entry.entryvaliddate");
            Date invalid = row.getDate("entry.entryinvaliddate");
            // Skips rows with entry id 0, entries not yet valid on the unfold date, and entries
            // whose invalid date is before that date's midnight; an entry that becomes invalid on
            // the unfold day itself is kept. A null unfold date skips only the rows with id 0.
            if (row.getLong("entry.id") == 0L || (unfoldDate != null && ((valid != null && valid.after(unfoldDate))
                    || (invalid != null && invalid.before(getCompDate(unfoldDate)))))) {
                continue;
            }
            entries.add(row);
            materialIds.add(row.getLong("entry.entrymaterialid"));
        }
        // One batched plan lookup covers all kept components. A component without a plan record
        // gets formula B and no material attribute.
        Map<Object, DynamicObject> plans = getMaterialInfos(materialIds, orgId, "mpdm_materialplan",
                "id,masterid,createorg,wastagerateformula,materialattr", false);
        for (DynamicObject row : entries) {
            Long entryId = row.getLong("entry.id");
            DynamicObject plan = plans.get(row.getLong("entry.entrymaterialid"));
            // The unit's precision sets the rounding scale, falling back to 2 decimals when it is
            // missing.
            int precision = row.get("entry.entryunit.precision") == null ? 2 : row.getInt("entry.entryunit.precision");
            String formula = plan == null || StringUtils.isBlank(plan.getString("wastagerateformula")) ? "B" : plan.getString("wastagerateformula");
            // The use ratio is fixed at 1 for BOM expansion.
            BigDecimal standQty = calculateStandQty(precision, row.getString("entry.entryqtytype"), BigDecimal.ONE, orderQty,
                    row.getBigDecimal("entry.entryqtynumerator"), row.getBigDecimal("entry.entryqtydenominator"));
            standQtyMap.put(entryId, standQty);
            requireQtyMap.put(entryId, calculateDemadQty(formula, precision, true, standQty, row.getBigDecimal("entry.entryscraprate"),
                    row.getBigDecimal("entry.entryfixscrap")));
            // Requirement dates go into the same map as the BOM's start date, keyed by entry id
            // text, so entry ids and the BOM id share one key space. A null material attribute
            // follows the working-day rule.
            requireDateMap.put(entryId.toString(), getReqDate(startDate, row.getInt("entry.entryleadtime"), orgId,
                    plan == null ? null : plan.getString("materialattr")));
        }
        return entries;
    }

    /**
     * 配置件：按计划订单的物料与配置号找BOM并展开；item1 为BOM主键（没有时为 0）
     */
    public static Tuple<Long, List<DynamicObject>> getBomAndChildEntryInfo(DynamicObject planOrder, long orgId, Map<String, Date> requireDateMap,
            Date startDate, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
        // Matches audited, enabled BOMs of the order's material and configured code within the
        // org's base-data scope, and queryOne takes one of the matches.
        QFilter bomFilter = new QFilter("materialid", "=", planOrder.getLong("material"))
                .and("configuredcode", "=", planOrder.getLong("configuredcode"))
                .and("status", "=", "C").and("enable", "=", "1").and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "id", bomFilter.toArray());
        // An order whose configured code is 0 gets no BOM even if the query found one. In that
        // case, and when no BOM is found, the result is BOM id 0 with no rows.
        if (bom == null || planOrder.getLong("configuredcode") == 0L) {
            return new Tuple<>(0L, new ArrayList<>());
        }
        // Seeds the start date under the BOM id so that getBomChildEntryInfo can derive component
        // dates from it.
        requireDateMap.put(bom.getString("id"), startDate);
        Date unfoldDate = planOrder.getDate("unfoldbomdate");
        // Without an unfold date on the order, component validity is checked against the start
        // date.
        List<DynamicObject> entries = getBomChildEntryInfo(bom, planOrder, planOrder.getBigDecimal("orderqty"), unfoldDate == null ? startDate : unfoldDate,
                orgId, requireDateMap, standQtyMap, requireQtyMap);
        return new Tuple<>(bom.getLong("id"), entries);
    }

    // ---- 投放配置与投放日志 ------------------------------------------------------------------------------------

    /**
     * 组织可用的投放配置（已审核、可用），本组织创建的优先
     */
    public static DynamicObject getDropConfigure(Long orgId, IPageCache cache) {
        DynamicObject found = null;
        for (DynamicObject conf : getDropConfigures(orgId).values()) {
            // Starts with any configuration and switches to one created by orgId; if several were
            // created by it, the last in map order wins. An empty map gives null.
            if (found == null || conf.getLong("createorg_id") == orgId) {
                found = conf;
            }
        }
        return found;
    }

    public static Map<Object, DynamicObject> getDropConfigures(Long orgId) {
        QFilter[] filters = {new QFilter("status", "=", "C"), new QFilter("enable", "=", "1"),
                BaseDataServiceHelper.getBaseDataFilter("msplan_dropconfigure", Collections.singletonList(orgId), false)};
        // Loaded through the platform cache into a map keyed by primary key.
        return BusinessDataServiceHelper.loadFromCache("msplan_dropconfigure", filters);
    }

    private static DynamicObject getDropConfigureEntry(DynamicObject dropConfigure, String field, Object value) {
        if (dropConfigure == null || value == null) {
            return null;
        }
        for (DynamicObject entry : dropConfigure.getDynamicObjectCollection("entryentity")) {
            Object v = entry.get(field);
            // Reference fields compare by the referenced object's primary key and plain fields by
            // equals. The first matching row wins.
            if (v instanceof DynamicObject ? value.equals(((DynamicObject) v).getPkValue()) : value.equals(v)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 投放配置中订单类型对应的目标单据（实体编码）
     */
    public static String getTargetEntityByorderType(String ordertype, DynamicObject dropConfigure) {
        DynamicObject entry = getDropConfigureEntry(dropConfigure, "ordertype", ordertype);
        // Returns null when no row has this order type or the row's target bill is empty.
        // Otherwise it returns the target bill's key as text, which getBatchSaveQty matches
        // against.
        return entry == null || entry.getDynamicObject("targetbill") == null ? null : entry.getDynamicObject("targetbill").getPkValue().toString();
    }

    /**
     * 投放配置中目标单据的允许批量保存数，未设置为 0
     */
    public static int getBatchSaveQty(String targetEntity, DynamicObject dropConfigure) {
        DynamicObject entry = getDropConfigureEntry(dropConfigure, "targetbill", targetEntity);
        // Compares the target bill key with targetEntity; with no configuration or no matching row
        // the result is 0.
        return entry == null ? 0 : entry.getInt("batchsaveqty");
    }

    /**
     * 记录投放失败日志
     */
    public static void recordDropFailLog(List<Long> ids, Map<Long, String> errors, Map<Long, DynamicObject> orders, String entity,
            Map<Long, BigDecimal> qtyMap) {
        // Precondition: every id must be a key of orders, because the fallback quantity is read
        // from the order.
        List<DynamicObject> logs = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject order = orders.get(id);
            DynamicObject log = newDropLog(order, entity, DropPlanOrderConst.DropStatusEnum.E.name());
            log.set("failtype", "A");
            log.set("message", errors.get(id));
            // The quantity defaults to what remains undropped. Example: 10 ordered with 4 dropped
            // logs 6.
            log.set("qty", qtyMap.get(id) != null ? qtyMap.get(id) : order.getBigDecimal("orderqty").subtract(order.getBigDecimal("dropqty")));
            logs.add(log);
        }
        // All logs are saved in a single call after the loop.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 一条投放日志：计划订单、供需组织、计划运算号、投放状态与投放时间
     */
    public static DynamicObject newDropLog(DynamicObject order, String entity, String dropStatus) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("mrp_dropplanorderlog");
        log.set("planorderid", order.getLong("id"));
        log.set("planorderentity", entity);
        log.set("billno", order.getString("billno"));
        log.set("proorpurorg", order.getDynamicObject("proorpurorg"));
        log.set("planoperatenum", order.getString("planoperatenum"));
        log.set("dropstatus", dropStatus);
        // Stamped with the current time.
        log.set("operationdate", new Date());
        return log;
    }

    // ---- 批量修改 ----------------------------------------------------------------------------------------------

    /**
     * 批量修改时计划订单的查询字段
     */
    public static String getPlanOrderSelectFields() {
        // The batch update loads header, component and co-product fields in one query.
        return "id,billno,billstatus,proorpurorg,materialplanid,orderdate,startdate,enddate,availabledate,orderqty,unit,yield,endproqty,"
                + "materiallock,ordertype,bom,unfoldbomdate,entryentity.entryrequiredate,entryentity.entryleadtime,"
                + "entryentity.entryreplaceplan,entryentity.entryrequireqty,entryentity.entryunit,entryentity.entrystandqty,"
                + "entryentity.entryscraprate,entryentity.entryfixscrap,entryentity.entryqtynumerator,entryentity.entryqtydenominator,"
                + "entryentity.entryqtytype,copentry.copentryqty,copentry.copentryallqty";
    }

    /**
     * 订单数量变化后重算子件行：标准用量（有替代方案时按新旧订单数量比例），需求数量（替代主料已被替代时为 0），损耗数量
     */
    public static void recalCulationQty(DynamicObject rowCDDE, DynamicObject planOrder, DynamicObject entry, int row, BigDecimal newQty,
            BigDecimal oldQty) {
        DynamicObject unit = entry.getDynamicObject("entryunit");
        // A missing unit falls back to 2 decimals.
        int precision = unit == null ? 2 : unit.getInt("precision");
        BigDecimal standQty;
        // With a replace plan, the stored standard quantity is scaled by new over old order
        // quantity, so 40 at quantity 10 becomes 80.00 at 20. Without a replace plan, or when the
        // old quantity is missing or zero, it is recomputed from numerator and denominator.
        if (entry.getDynamicObject("entryreplaceplan") != null && oldQty != null && oldQty.signum() != 0) {
            standQty = entry.getBigDecimal("entrystandqty").multiply(newQty).divide(oldQty, precision, RoundingMode.HALF_UP);
        } else {
            standQty = calculateStandQty(precision, entry.getString("entryqtytype"), BigDecimal.ONE, newQty,
                    entry.getBigDecimal("entryqtynumerator"), entry.getBigDecimal("entryqtydenominator"));
        }
        entry.set("entrystandqty", standQty);
        // The formula is read from the entry itself. A blank or missing value follows the B path
        // of calculateDemadQty.
        BigDecimal requireQty = calculateDemadQty(entry.getString("wastagerateformula"), precision, false, standQty,
                entry.getBigDecimal("entryscraprate"), entry.getBigDecimal("entryfixscrap"));
        // A main material that already has replacements with a positive replaced quantity needs
        // nothing, so its required quantity is zeroed.
        if (StringUtils.isNotBlank(entry.get("entryrepmaterials")) && entry.getBigDecimal("entryrepqty").signum() > 0) {
            requireQty = BigDecimal.ZERO;
        }
        entry.set("entryrequireqty", requireQty);
        // Loss is required minus standard, so it turns negative when the required quantity was
        // zeroed.
        entry.set("entrylossqty", requireQty.subtract(standQty));
    }

    /**
     * 副产品总数量 = 副产品单位数量 × 订单数量
     */
    public static void recalCulationCopentrysQty(DynamicObjectCollection copentry, BigDecimal orderQty) {
        for (DynamicObject cop : copentry) {
            // Example: 0.5 per unit × order 10 gives 5.0. The product is not rounded.
            cop.set("copentryallqty", cop.getBigDecimal("copentryqty").multiply(orderQty));
        }
    }
}
