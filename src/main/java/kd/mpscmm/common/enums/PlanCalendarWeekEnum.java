/*
 * Weekly rest-day flags of a plan calendar. Each constant pairs a Calendar.DAY_OF_WEEK number, as
 * text, with the weekday's display name.
 */
package kd.mpscmm.common.enums;

/**
 * 计划日历的每周休息日：名称为 Calendar.DAY_OF_WEEK 的值，值为星期的显示名
 */
public enum PlanCalendarWeekEnum {

    /**
     * "1" matches Calendar.SUNDAY and "7" matches Calendar.SATURDAY.
     */
    ISSUNREST("1", "周日"),
    ISMONREST("2", "周一"),
    ISTUEREST("3", "周二"),
    ISWEDREST("4", "周三"),
    ISTHUREST("5", "周四"),
    ISFRIREST("6", "周五"),
    ISSATREST("7", "周六");

    /**
     * getName returns this code ("1"–"7"), while the built-in name() still returns the constant
     * name such as "ISSUNREST".
     */
    private final String name;
    private final String value;

    PlanCalendarWeekEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
