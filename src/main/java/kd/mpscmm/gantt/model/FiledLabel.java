/*
 * Carries one gantt label field: display name, key, label type and label format.
 */
package kd.mpscmm.gantt.model;

/**
 * 甘特图标签字段：字段名称、标识、标签类型、标签格式
 */
public class FiledLabel {

	private String fname;

	private String fkey;

	/**
	 * Label type, kept as the string code of the type.
	 */
	private String labeltype;

	/**
	 * Format text applied to the label.
	 */
	private String labelformat;

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getFkey() {
		return fkey;
	}

	public void setFkey(String fkey) {
		this.fkey = fkey;
	}

	public String getLabeltype() {
		return labeltype;
	}

	public void setLabeltype(String labeltype) {
		this.labeltype = labeltype;
	}

	public String getLabelformat() {
		return labelformat;
	}

	public void setLabelformat(String labelformat) {
		this.labelformat = labelformat;
	}
}
