/*
 * Describes a field on the quick-define list: display name, field key, control id, the id of a
 * referenced base-data field and whether input is required.
 */
package kd.mpscmm.gantt.model;

/**
 * 快速定义字段：字段名称、标识、控件id，引用的基础资料字段id与是否必录
 */
public class QuickDefine {

	private String filedName;

	private String filedFlag;

	private String id;

	/**
	 * Id of the base-data field this field refers to; stays null unless set.
	 */
	private String refid;

	/**
	 * Defaults to false, i.e. not required, when the object is built with either constructor.
	 */
	private boolean requireditem;

	public QuickDefine() {
	}

	public QuickDefine(String filedName, String filedFlag, String id) {
		this.filedName = filedName;
		this.filedFlag = filedFlag;
		this.id = id;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getFiledFlag() {
		return filedFlag;
	}

	public void setFiledFlag(String filedFlag) {
		this.filedFlag = filedFlag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRefid() {
		return refid;
	}

	public void setRefid(String refid) {
		this.refid = refid;
	}

	public boolean isRequireditem() {
		return requireditem;
	}

	public void setRequireditem(boolean requireditem) {
		this.requireditem = requireditem;
	}
}
