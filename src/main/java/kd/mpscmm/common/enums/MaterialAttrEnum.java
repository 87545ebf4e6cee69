/*
 * Material attributes with the numeric string codes stored for them. Plan-order types use the same
 * codes.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性（计划订单的订单类型取同样的值）
 */
public enum MaterialAttrEnum {

    // 虚拟件
    PHANTOMPART("10020"),
    // 自制件
    FABRICATEDPART("10030"),
    // 外购件
    PURCHASEDPART("10040"),
    // 委外件
    EXTERNALPROCESSINPART("10050"),
    // 内协件
    COLLABORATIVEPART("10060");

    /**
     * Codes run from "10020" to "10060" in steps of 10.
     */
    private final String value;

    MaterialAttrEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
