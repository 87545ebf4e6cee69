/*
 * Calculation parameters for SQL summary computing. Each constant carries a display alias, the
 * kind of value it expects and a default value written as text.
 */
package kd.mpscmm.common.enums;

/**
 * SQL工具汇总计算-计算参数（编码 = 枚举名，名称 = 别名，参数类型 = 值类型，参数 = 默认值）
 */
public enum CfgItemEnum {

    // 每批计算的物料数
    BATCH_SIZE("每批计算物料数", ValueType.INTEGER, "1000"),
    // 并行计算的线程数
    THREAD_COUNT("并行计算线程数", ValueType.INTEGER, "4"),
    // 计算完成后保留中间结果
    KEEP_TEMP_RESULT("保留中间计算结果", ValueType.BOOLEAN, "false");

    /**
     * 参数值类型
     */
    public enum ValueType {
        /**
         * Tells a reader how to interpret the text in defaultValue.
         */
        STRING, INTEGER, BOOLEAN
    }

    private final String alias;
    private final ValueType valueType;
    /**
     * Stored as a string for every type, e.g. BATCH_SIZE holds "1000" and KEEP_TEMP_RESULT holds
     * "false".
     */
    private final String defaultValue;

    CfgItemEnum(String alias, ValueType valueType, String defaultValue) {
        this.alias = alias;
        this.valueType = valueType;
        this.defaultValue = defaultValue;
    }

    public String getAlias() {
        return alias;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
