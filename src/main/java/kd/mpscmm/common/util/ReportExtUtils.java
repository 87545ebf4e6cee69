/*
 * Helpers for report fields. They read an entity's design and runtime metadata to build
 * field-parameter JSON from either a base-data property field or a plain property, and
 * getSimpleText turns that JSON back into a one-line description. Type names come from the
 * fieldtype combo of the parameter form. Other helpers build a field tree of a base-data entity,
 * split comma lists and list a base-data entity's fields.
 */
package kd.mpscmm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataPropField;

/**
 * 报表扩展工具：报表实体的设计元数据、字段参数（fieldparam）的构建与描述、基础资料的关联字段。
 * 字段参数类型：A 文本，B 数值，E 日期，F 状态，G 基础资料，H 基础资料属性。
 */
public class ReportExtUtils {

	/**
	 * Form whose "fieldtype" combo supplies the display names of the type codes.
	 */
	private static final String PARAM_FORM = "msplan_fieldparamset";

	/**
	 * 实体的设计元数据
	 */
	public static EntityMetadata getEntityMetadata(String entityNumber) {
		// Resolves the number to a metadata id, then reads the runtime metadata and casts it, so a
		// non-entity result would fail the cast.
		return (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNumber, MetaCategory.Entity), MetaCategory.Entity);
	}

	/**
	 * 基础资料属性字段：标识 → 元数据项
	 */
	public static Map<String, EntityItem<?>> getBaseDataPropFieldItemMap(EntityMetadata entityMetadata) {
		// The LinkedHashMap keeps the order in which the design lists its items.
		Map<String, EntityItem<?>> map = new LinkedHashMap<>();
		for (EntityItem<?> item : entityMetadata.getItems()) {
			if (item instanceof BasedataPropField) {
				map.put(item.getKey(), item);
			}
		}
		return map;
	}

	/**
	 * Returns the item's name as it is, which may be null.
	 */
	public static Object getBasePropFieldName(EntityItem<?> item) {
		return item.getName();
	}

	/**
	 * 基础资料属性字段的字段参数：关联的基础资料字段与显示属性
	 */
	public static String buildJsonByMetaField(EntityMetadata entityMetadata, EntityItem<?> item) {
		BasedataPropField propField = (BasedataPropField) item;
		// refKey starts as the referenced field's id and is replaced by that field's key when an
		// item with the id is found. Without a match the raw id stays. The loop does not stop, so
		// the last match wins.
		String refKey = propField.getRefBaseFieldId();
		for (EntityItem<?> i : entityMetadata.getItems()) {
			if (i.getId().equals(propField.getRefBaseFieldId())) {
				refKey = i.getKey();
			}
		}
		JSONObject js = new JSONObject();
		js.put("fieldnumer", item.getKey());
		// With no name, the key is shown instead.
		js.put("fieldname", item.getName() == null ? item.getKey() : item.getName().getLocaleValue());
		js.put("fieldtype", "H");
		js.put("refbasedataprop", refKey);
		js.put("displayprop", propField.getRefDisplayProp());
		// The runtime type is looked up by the resolved key; entityobject is added only when that
		// key names a base-data property.
		IDataEntityProperty ref = EntityMetadataCache.getDataEntityType(entityMetadata.getKey()).findProperty(refKey);
		if (ref instanceof BasedataProp) {
			js.put("entityobject", ((BasedataProp) ref).getBaseEntityId());
		}
		// Example result:
		// {"fieldnumer":"matnum","fieldname":"...","fieldtype":"H","refbasedataprop":"material","displayprop":"number","entityobject":"bd_material"}.
		return js.toJSONString();
	}

	/**
	 * 实体字段的默认字段参数，类型取自字段的属性类型
	 */
	public static String buildJsonByProp(String entityNumber, String fieldNumber, String fieldName) {
		// If the field is not found, prop is null, no branch matches and the result is a plain
		// text type "A" without extra keys.
		IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(entityNumber).findProperty(fieldNumber);
		JSONObject js = new JSONObject();
		js.put("fieldnumer", fieldNumber);
		js.put("fieldname", fieldName);
		String type = "A";
		if (prop instanceof BasedataProp) {
			type = "G";
			js.put("entityobject", ((BasedataProp) prop).getBaseEntityId());
			// The display attribute of a base-data field defaults to name, and refprop is left
			// empty.
			js.put("displayprop", "name");
			js.put("refprop", "");
		} else if (prop instanceof ComboProp) {
			type = "F";
			JSONArray items = new JSONArray();
			// Each combo item becomes one status entry holding its value and localized name.
			for (ValueMapItem vi : ((ComboProp) prop).getComboItems()) {
				JSONObject item = new JSONObject();
				item.put("combstatusvalue", vi.getValue());
				item.put("combstatusname", vi.getName().getLocaleValue());
				items.add(item);
			}
			js.put("statusentryentity", items);
		} else if (prop instanceof DateProp || prop instanceof DateTimeProp) {
			type = "E";
			// DateTimeProp gets a mask with time, and every other date gets yyyy-MM-dd.
			js.put("dateformatmask", prop instanceof DateTimeProp ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
		} else if (prop instanceof DecimalProp || prop instanceof IntegerProp || prop instanceof LongProp) {
			type = "B";
			js.put("zeroshow", Boolean.FALSE);
			// Decimal fields default to 2 decimal places, integers and longs to 0; zero values are
			// hidden and no measure-unit field is set.
			js.put("bigdecimalscale", prop instanceof DecimalProp ? 2 : 0);
			js.put("measureunitfield", "");
		}
		// The type is written last so that it reflects whichever branch ran.
		js.put("fieldtype", type);
		return js.toJSONString();
	}

	/**
	 * 字段参数的简要描述
	 */
	public static String getSimpleText(String fieldParam) {
		// Blank input gives an empty description without parsing.
		if (StringUtils.isBlank(fieldParam)) {
			return "";
		}
		JSONObject js = JSON.parseObject(fieldParam);
		String type = js.getString("fieldtype");
		// The text always starts with the type's display name, and each branch appends "; " and
		// details.
		StringBuilder text = new StringBuilder(getFieldTypeName(type));
		if ("B".equals(type)) {
			// Example for type B with scale 2 and no unit: "<type name>; 精度: 2".
			text.append("; ").append(ResManager.loadKDString("精度", "ReportExtUtils_0", "mpscmm-common")).append(": ").append(js.getIntValue("bigdecimalscale"));
			if (StringUtils.isNotBlank(js.getString("measureunitfield"))) {
				text.append("; ").append(ResManager.loadKDString("计量单位", "ReportExtUtils_1", "mpscmm-common")).append(": ").append(js.getString("measureunitfield"));
			}
		} else if ("E".equals(type)) {
			text.append("; ").append(js.getString("dateformatmask"));
		} else if ("F".equals(type)) {
			List<String> items = new ArrayList<>();
			JSONArray array = js.getJSONArray("statusentryentity");
			// A missing status array is treated as empty, which leaves just "; " after the type
			// name.
			for (int i = 0; array != null && i < array.size(); i++) {
				items.add(array.getJSONObject(i).getString("combstatusvalue") + ":" + array.getJSONObject(i).getString("combstatusname"));
			}
			text.append("; ").append(String.join(",", items));
		} else if ("G".equals(type)) {
			// Example: "<type name>; bd_material.name".
			text.append("; ").append(js.getString("entityobject")).append('.').append(js.getString("displayprop"));
		} else if ("H".equals(type)) {
			text.append("; ").append(js.getString("refbasedataprop")).append('.').append(js.getString("displayprop"));
		}
		return text.toString();
	}

	/**
	 * Looks the code up among the fieldtype combo items of PARAM_FORM and returns the localized
	 * name. An unknown code returns the code itself, and null returns "".
	 */
	private static String getFieldTypeName(String type) {
		MainEntityType paramType = EntityMetadataCache.getDataEntityType(PARAM_FORM);
		for (ValueMapItem vi : ((ComboProp) paramType.findProperty("fieldtype")).getComboItems()) {
			if (vi.getValue().equals(type)) {
				return vi.getName().getLocaleValue();
			}
		}
		return type == null ? "" : type;
	}

	/**
	 * 基础资料的字段树，用于选择关联字段；实体不存在时返回null
	 */
	public static TreeNode buildRefColTree(String baseEntityNumber) {
		MainEntityType type;
		try {
			// An unknown entity number raises IllegalArgumentException, which is turned into a
			// null result.
			type = EntityMetadataCache.getDataEntityType(baseEntityNumber);
		} catch (IllegalArgumentException e) {
			return null;
		}
		TreeNode root = new TreeNode("", baseEntityNumber, type.getDisplayName() == null ? baseEntityNumber : type.getDisplayName().toString());
		root.setIsOpened(true);
		// Only the entity's direct fields become children, each with the entity number as parent
		// id to match the root's id, so the tree is one level deep.
		for (IDataEntityProperty prop : type.getFields().values()) {
			root.addChild(new TreeNode(baseEntityNumber, prop.getName(), prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString()));
		}
		return root;
	}

	/**
	 * 逗号分隔的字段拆为列表
	 */
	public static List<String> splitCombColToList(String combCol) {
		List<String> list = new ArrayList<>();
		if (StringUtils.isBlank(combCol)) {
			return list;
		}
		// Items are trimmed and blank ones dropped, e.g. " a, ,b " gives [a, b].
		for (String col : combCol.split(",")) {
			if (!col.trim().isEmpty()) {
				list.add(col.trim());
			}
		}
		return list;
	}

	/**
	 * 基础资料字段引用的属性（逗号分隔）
	 */
	public static String getRefFields(BasedataProp prop) {
		// Joins all field keys of the referenced base-data entity in the order of its field map.
		MainEntityType type = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
		return String.join(",", type.getFields().keySet());
	}
}
