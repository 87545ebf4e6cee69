/*
 * Cross-org supply rules, each with a stored code and a display name.
 */
package kd.mpscmm.common.enums;

/**
 * 供应规则
 */
public enum SupplyRuleEnum {

    // 跨组织领料
    ACROSS_ORG_REQ("1", "跨组织领料"),
    // 跨组织调拨
    ACROSS_ORG_TRANSFER("2", "跨组织调拨"),
    // 跨组织入库
    ACROSS_ORG_STORE("3", "跨组织入库");

    private final String value;

    private final String name;

    SupplyRuleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Scans the constants in turn and returns the first whose code equals the argument, e.g. "2"
     * gives ACROSS_ORG_TRANSFER. An unknown code or null gives null.
     */
    public static SupplyRuleEnum matchByValue(String value) {
        for (SupplyRuleEnum rule : values()) {
            if (rule.value.equals(value)) {
                return rule;
            }
        }
        return null;
    }
}
