/*
 * Holds the fixed id of the preset plan-scope initialization record.
 */
package kd.mpscmm.common.consts;

/**
 * 计划范围参数初始化常量
 */
public class PlanScopeInitConst {

    // 预置的计划范围参数初始化记录（msplan_planscopeinit）
    public static final Long PRE_INS_ID = 1000000000000000001L;

    private PlanScopeInitConst() {
    }
}
