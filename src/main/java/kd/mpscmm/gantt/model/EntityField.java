/*
 * Describes a field offered for a gantt data source: the field key, its display name and, for a
 * base-data field, the base entity name and that entity's own fields as nested EntityField
 * objects.
 */
package kd.mpscmm.gantt.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 甘特图数据源可选字段：字段标识、名称，基础资料字段另带其实体与实体字段
 */
public class EntityField {

	/**
	 * Field key.
	 */
	private String filed;

	private String filedName;

	/**
	 * Set only for base-data fields.
	 */
	private String baseEntityName;

	/**
	 * Starts as an empty list, so a reader can iterate it without a null check unless a setter
	 * replaces it with null.
	 */
	private List<EntityField> chlidEntityFields = new ArrayList<>();

	public EntityField() {
	}

	public EntityField(String filed, String filedName) {
		this.filed = filed;
		this.filedName = filedName;
	}

	public String getFiled() {
		return filed;
	}

	public void setFiled(String filed) {
		this.filed = filed;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getBaseEntityName() {
		return baseEntityName;
	}

	public void setBaseEntityName(String baseEntityName) {
		this.baseEntityName = baseEntityName;
	}

	public List<EntityField> getChlidEntityFields() {
		return chlidEntityFields;
	}

	public void setChlidEntityFields(List<EntityField> chlidEntityFields) {
		this.chlidEntityFields = chlidEntityFields;
	}
}
