/*
 * Collects the planner users listed in an org's enabled MRP planner groups, querying the group
 * entries and returning their distinct operator ids.
 */
package kd.mpscmm.msplan.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 计划员分组帮助类
 */
public class PlanOperatorGroupHelper {

    private PlanOperatorGroupHelper() {
    }

    /**
     * 组织的计划员分组（业务领域 MRP）中的计划员
     */
    public static Set<Long> getOperatorUserByGroup(long orgId) {
        QFilter orgFilter = new QFilter("createorg", "=", orgId);
        QFilter areaFilter = new QFilter("entryentity.businessarea", "=", "MRP");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        Set<Long> operators = new HashSet<>();
        // The query returns one row per entry row, so an operator listed twice comes back twice
        // and the Set removes the repeat.
        for (DynamicObject row : QueryServiceHelper.query("mpdm_demandgroup", "entryentity.operator operator",
                new QFilter[]{orgFilter, areaFilter, enableFilter})) {
            // An empty operator reads as 0 and is skipped.
            if (row.getLong("operator") != 0L) {
                operators.add(row.getLong("operator"));
            }
        }
        return operators;
    }
}
