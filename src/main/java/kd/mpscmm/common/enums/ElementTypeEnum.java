/*
 * Element types of a demand priority, each mapped to a stored string code.
 */
package kd.mpscmm.common.enums;

/**
 * 需求优先级元素类型
 */
public enum ElementTypeEnum {
    /**
     * Codes are "0", "1" and "2".
     */
    QTY("0"), DATE("1"), ENTITY("2");

    private final String value;

    ElementTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
