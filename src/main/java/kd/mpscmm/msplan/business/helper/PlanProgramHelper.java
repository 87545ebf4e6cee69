/*
 * Queries plan-program data: the usable demand-priority elements from the priority-type entries,
 * and whether an entity object exists.
 */
package kd.mpscmm.msplan.business.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划方案帮助类
 */
public class PlanProgramHelper {

    /**
     * 可用（已审核、启用）的需求优先级元素（优先级类型分录），按顺序号排序：id、elementname、elementtype
     */
    public static DynamicObjectCollection getPriorityType(String orgId) {
        // Only enabled types with status "C" are read.
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        // Returns one row per entry row, with id, elementname, elementtype and sort, in ascending
        // order of sort.
        return QueryServiceHelper.query("mrp_priority_type",
                "entryentity.id id, entryentity.elementname elementname, entryentity.elementtype elementtype, entryentity.sort sort",
                new QFilter[]{filter}, "entryentity.sort");
    }

    /**
     * 实体是否存在
     */
    public static boolean entityObjectIsExist(Object entityNumber) {
        // True when a bos_entityobject row has the given id.
        return QueryServiceHelper.exists("bos_entityobject", new QFilter[]{new QFilter("id", "=", entityNumber)});
    }
}
