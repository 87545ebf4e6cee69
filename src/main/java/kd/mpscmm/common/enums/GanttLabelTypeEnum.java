/*
 * Gantt label types, each with the string value used by the label-type dropdown.
 */
package kd.mpscmm.common.enums;

/**
 * 甘特图标签类型（标签类型下拉项的值）
 */
public enum GanttLabelTypeEnum {

	/**
	 * TEXT is "1", PERCENTAGE is "2" and DATE is "3".
	 */
	TEXT("1"), PERCENTAGE("2"), DATE("3");

	private final String value;

	GanttLabelTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
