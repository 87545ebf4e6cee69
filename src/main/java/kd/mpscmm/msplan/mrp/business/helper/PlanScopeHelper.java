/*
 * Queries planning-scope data: whether the planning-scope feature is on, the audited and enabled
 * scopes of organizations, material-to-scope relations with their inbound and supplier storage,
 * and scope warehouses. getBatchDefSupplierInfoConsiderInterAssist combines these: for each
 * component it takes supply org, warehouse and location from the source named in the production
 * info, then replaces all three with the first supplier relation found for the supply org and
 * material. Ids are returned as long values, with 0 for missing, and id lists are de-duplicated in
 * query order.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.common.consts.PlanScopeInitConst;

/**
 * 计划范围帮助类
 */
public class PlanScopeHelper {

    private PlanScopeHelper() {
    }

    /**
     * 计划范围参数是否启用（计划范围参数初始化后启用）
     */
    public static boolean isEnablePlanScope() {
        // Reads the single preset init record; a missing record or an unset flag both mean
        // disabled.
        QFilter idFilter = new QFilter("id", "=", PlanScopeInitConst.PRE_INS_ID);
        DynamicObject planScopeInit = QueryServiceHelper.queryOne("msplan_planscopeinit", "enableplanscope", idFilter.toArray());
        return planScopeInit != null && planScopeInit.getBoolean("enableplanscope");
    }

    /**
     * 组织的默认计划范围（类型 A，每个组织一个）；没有时为 0
     */
    public static Long getPlanScope(long orgId) {
        // With several type A scopes, the first one ordered by number wins; 0 means none.
        List<Long> planScopes = getPlanScopes(java.util.Collections.singletonList(orgId));
        return planScopes.isEmpty() ? 0L : planScopes.get(0);
    }

    /**
     * 组织的物料与计划范围关系中含该物料的计划范围
     */
    public static List<Long> getPlanScopes(long orgId, long materialId) {
        return getPlanScopes(java.util.Collections.singletonList(orgId), materialId);
    }

    /**
     * 组织的已审核、可用的计划范围
     */
    public static List<Long> getPlanScopes(List<Long> orgIds, QFilter filter) {
        // Status C and enable 1 restrict the result to audited, enabled scopes; the extra filter
        // is ANDed on, and results are ordered by number.
        QFilter scopeFilter = new QFilter("createorg", "in", orgIds).and("status", "=", "C").and("enable", "=", "1");
        if (filter != null) {
            scopeFilter.and(filter);
        }
        return ids(QueryServiceHelper.query("msplan_planscope", "id", scopeFilter.toArray(), "number"), "id");
    }

    /**
     * 组织的物料与计划范围关系中含该物料的计划范围（可再追加）
     */
    public static List<Long> getPlanScopes(List<Long> orgIds, long materialId) {
        // Each relation row holds one planscope, and ids() drops zeros and repeats, so a scope
        // related to the material in two organizations appears once.
        QFilter relationFilter = new QFilter("createorg", "in", orgIds).and("material", "=", materialId).and("enable", "=", "1");
        return ids(QueryServiceHelper.query("msplan_matplanscop", "planscope", relationFilter.toArray()), "planscope");
    }

    /**
     * 组织的默认计划范围（类型 A）
     */
    public static List<Long> getPlanScopes(List<Long> orgIds) {
        return getPlanScopes(orgIds, new QFilter("type", "=", "A"));
    }

    private static List<Long> ids(List<DynamicObject> rows, String key) {
        // Keeps the first occurrence in row order and drops 0 and duplicates, e.g. rows 5, 0, 7, 5
        // give [5, 7].
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long id = row.getLong(key);
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * 基础资料或其主键的主键值，空为 0
     */
    public static Long getDataId(Object value) {
        // A DynamicObject gives its id field, any Number is narrowed to long, and null or anything
        // else gives 0.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    /**
     * 计划范围 + 组织 + 物料关系上的入库组织、仓库、仓位（0 为无）；无关系时为 null
     */
    public static Map<String, Long> getInwareInfo(Long planScopeId, Long bizOrgId, Long materialId) {
        // All three ids must match and the relation must be enabled; only one matching relation is
        // read.
        QFilter relationFilter = new QFilter("planscope", "=", planScopeId).and("createorg", "=", bizOrgId)
                .and("material", "=", materialId).and("enable", "=", "1");
        DynamicObject relation = QueryServiceHelper.queryOne("msplan_matplanscop",
                "in_storage_org, in_storage_warehouse, in_storage_shipping", relationFilter.toArray());
        if (relation == null) {
            return null;
        }
        return inwareInfo(relation.getLong("in_storage_org"), relation.getLong("in_storage_warehouse"), relation.getLong("in_storage_shipping"));
    }

    /**
     * 计划范围 + 组织的计划仓库定义上的入库组织、仓库（仓位为 0）；无定义时为 null
     */
    public static Map<String, Long> getInwareInfoByPlanscope(Long planScopeId, Long bizOrgId, boolean inPlanWarehouse) {
        QFilter whsFilter = new QFilter("planscope", "=", planScopeId).and("createorg", "=", bizOrgId).and("enable", "=", "1");
        // With inPlanWarehouse set, only rows flagged as inventory-in warehouses qualify.
        if (inPlanWarehouse) {
            whsFilter.and("is_ininv_whs", "=", Boolean.TRUE);
        }
        DynamicObject whs = QueryServiceHelper.queryOne("msplan_planscope_whs", "invorg, warehouse", whsFilter.toArray());
        if (whs == null) {
            return null;
        }
        // The location is 0 because the warehouse definition supplies only an organization and a
        // warehouse.
        return inwareInfo(whs.getLong("invorg"), whs.getLong("warehouse"), 0L);
    }

    private static Map<String, Long> inwareInfo(long inwarorg, long inwarehouse, long inwarelocation) {
        Map<String, Long> info = new HashMap<>(3);
        info.put("inwarorg", inwarorg);
        info.put("inwarehouse", inwarehouse);
        info.put("inwarelocation", inwarelocation);
        return info;
    }

    /**
     * 组织的计划范围仓库（可选为入库仓库）
     */
    public static List<Long> getInwareHouses(long orgId) {
        // Warehouses of every enabled scope-warehouse row of the organization, with zeros and
        // repeats removed.
        QFilter whsFilter = new QFilter("createorg", "=", orgId).and("enable", "=", "1");
        return ids(QueryServiceHelper.query("msplan_planscope_whs", "warehouse", whsFilter.toArray()), "warehouse");
    }

    /**
     * 计划范围的优先供应：供应组织的物料与计划范围关系上维护的供货组织、仓库、仓位；
     * 传入仓库时只取该仓库的关系。没有时为空
     */
    public static Map<String, Long> getSupplierInfo(Long warehouseId, Long supplyOrgId, Long materialId) {
        // Relations must name a supplier org; a null or 0 warehouse means no restriction on the
        // warehouse.
        QFilter relationFilter = new QFilter("createorg", "=", supplyOrgId).and("material", "=", materialId)
                .and("enable", "=", "1").and(QFilter.isNotNull("supplier_org"));
        if (warehouseId != null && warehouseId != 0L) {
            relationFilter.and("supplier_warehouse", "=", warehouseId);
        }
        Map<String, Long> supplierInfo = new HashMap<>(3);
        for (DynamicObject relation : QueryServiceHelper.query("msplan_matplanscop", "supplier_org, supplier_warehouse, supplier_shipping",
                relationFilter.toArray())) {
            // The first row with a non-zero supplier org wins; when none qualifies the map stays
            // empty rather than null, which putSupplierInfo treats as no override.
            if (relation.getLong("supplier_org") != 0L) {
                supplierInfo.put("entrysupplyorgunitid", relation.getLong("supplier_org"));
                supplierInfo.put("entrywarehouse", relation.getLong("supplier_warehouse"));
                supplierInfo.put("entrylocation", relation.getLong("supplier_shipping"));
                break;
            }
        }
        return supplierInfo;
    }

    /**
     * 批量取子件的默认供货组织、仓库、仓位（按物料生产信息的库存信息来源 A:BOM分录 B:物料生产信息 C:生产版本
     * D:生产版本仓库，无则物料生产信息；并优先取计划范围的优先供应），按调用方的键返回；
     * 值的键为 entrysupplyorg（同 entrysupplyorgunitid）、entrywarehouse、entrylocation
     */
    public static Map<String, Map<String, Long>> getBatchDefSupplierInfoConsiderInterAssist(Map<String, DynamicObject> bomEntries,
            Map<String, DynamicObject> materials, Map<String, DynamicObject> mftInfos, Map<String, DynamicObject> interAssistTypes,
            DynamicObject supplyOrg, DynamicObject manuVersion) {
        // A null supply org becomes 0, so relation lookups then filter on createorg 0.
        Long supplyOrgId = supplyOrg == null ? 0L : supplyOrg.getLong("id");
        Map<String, Map<String, Long>> result = new LinkedHashMap<>(bomEntries.size());
        for (Map.Entry<String, DynamicObject> entry : bomEntries.entrySet()) {
            String key = entry.getKey();
            DynamicObject bomEntry = entry.getValue();
            DynamicObject material = materials.get(key);
            DynamicObject mftInfo = mftInfos.get(key);
            Long materialId = material == null ? 0L : material.getLong("id");
            // Missing production info falls back to source A (BOM entry), which also guarantees
            // that mftInfo is non-null in the B and D branch.
            String invinfosrc = mftInfo == null ? "A" : mftInfo.getString("invinfosrc");
            Map<String, Long> info = new HashMap<>(4);
            // Starts from zeros, so an unknown source, or C without a production version, yields 0
            // for supply org, warehouse and location.
            setSupplierInfo(info, 0L, 0L, 0L);
            if ("A".equals(invinfosrc)) {
                // The "entry."-prefixed fields come from the BOM entry row; then a supplier
                // relation limited to that warehouse (any warehouse when 0) replaces all three
                // values if one is found.
                setSupplierInfo(info, bomEntry.getLong("entry.entrysupplyorg"), bomEntry.getLong("entry.entrywarehouse"),
                        bomEntry.getLong("entry.entrylocation"));
                putSupplierInfo(info, getSupplierInfo(info.get("entrywarehouse"), supplyOrgId, materialId));
            } else if ("C".equals(invinfosrc) && manuVersion != null) {
                setSupplierInfo(info, manuVersion.getLong("supstockorgid"), manuVersion.getLong("supwarehouseid"),
                        manuVersion.getLong("suplocationid"));
                putSupplierInfo(info, getSupplierInfo(info.get("entrywarehouse"), supplyOrgId, materialId));
            } else if ("B".equals(invinfosrc) || "D".equals(invinfosrc)) {
                // D first tries the production version's warehouse: if a relation exists for it,
                // the relation's values are kept and the material's production info is not read;
                // otherwise, or when the version has no warehouse, D falls back to the B path.
                if ("D".equals(invinfosrc) && manuVersion != null && manuVersion.getLong("supwarehouseid") != 0L) {
                    info.put("entrywarehouse", manuVersion.getLong("supwarehouseid"));
                    if (putSupplierInfo(info, getSupplierInfo(info.get("entrywarehouse"), supplyOrgId, materialId))) {
                        result.put(key, info);
                        continue;
                    }
                }
                // setSupplierInfo clears the map, so nothing from the failed D attempt remains.
                setSupplierInfo(info, mftInfo.getLong("supplyorgunitid"), mftInfo.getLong("warehouse"), mftInfo.getLong("location"));
                putSupplierInfo(info, getSupplierInfo(info.get("entrywarehouse"), supplyOrgId, materialId));
            }
            result.put(key, info);
        }
        return result;
    }

    private static void setSupplierInfo(Map<String, Long> info, long supplyOrgId, long warehouseId, long locationId) {
        // Clearing first leaves exactly these four keys; entrysupplyorg and entrysupplyorgunitid
        // always hold the same id.
        info.clear();
        info.put("entrysupplyorg", supplyOrgId);
        info.put("entrysupplyorgunitid", supplyOrgId);
        info.put("entrywarehouse", warehouseId);
        info.put("entrylocation", locationId);
    }

    private static boolean putSupplierInfo(Map<String, Long> info, Map<String, Long> supplierInfo) {
        // The return value tells whether an override happened; the D branch uses it to decide
        // whether to fall back.
        if (supplierInfo == null || supplierInfo.isEmpty()) {
            return false;
        }
        // getSupplierInfo fills all three keys whenever it returns a non-empty map, so each value
        // unboxes to a long.
        setSupplierInfo(info, supplierInfo.get("entrysupplyorgunitid"), supplierInfo.get("entrywarehouse"), supplierInfo.get("entrylocation"));
        return true;
    }
}
