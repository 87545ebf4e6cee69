/*
 * Supplies the batch-update service for a bill entity; whatever entity number is passed, a new
 * PlanOrderBatchUpdateService is returned.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

import kd.mpscmm.msplan.formplugin.planexecute.PlanOrderBatchUpdateService;

/**
 * 按单据实体取批量修改服务
 */
public class BatchUpdateFactory {

    private BatchUpdateFactory() {
    }

    public static BatchUpdateService buildPlugin(String entityNumber) {
        // 计划订单（mrp_planorder 及其扩展实体）是唯一可批量修改的单据
        return new PlanOrderBatchUpdateService();
    }
}
