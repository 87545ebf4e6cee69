/*
 * Initialization status of the plan-scope parameters, stored as "A" (not initialized) or "B"
 * (initialized).
 */
package kd.mpscmm.common.enums;

/**
 * 计划范围参数初始化状态
 */
public enum PlanScopeInitStatusEnum {

    // 未初始化
    NOT_INIT("A"),
    // 已初始化
    INIT("B");

    /**
     * Holds the stored code, "A" or "B".
     */
    private final String value;

    PlanScopeInitStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
