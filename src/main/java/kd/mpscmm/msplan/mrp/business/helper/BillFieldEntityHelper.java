/*
 * Reads bill metadata to build field lists for configuration screens: flat TreeNode lists of
 * entries and fields filtered by kind, captions for dotted field paths, type labels, mandatory
 * fields, and checks on whether given entities are planning or report models. Dotted paths are
 * resolved in findPropertys, which walks through entries and base data, and buildPropFullCaption
 * turns the result into captions. buildFlexFldTreeNodes reuses buildFldTreeNodes and then prunes
 * its result.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据字段元数据帮助类：字段树、字段类型
 */
public class BillFieldEntityHelper {

	/**
	 * The type label of a field (stored in the data-type columns of the configs).
	 */
	public static String getMetaDataFieldType(DynamicProperty prop) {
		// Tests run in a fixed order and the first match wins, so date-time is checked before date
		// and integer types before decimal; anything unmatched is labelled as text.
		if (prop instanceof BasedataProp) {
			return "基础资料";
		}
		if (prop instanceof DateTimeProp) {
			return "日期时间";
		}
		if (prop instanceof DateProp) {
			return "日期";
		}
		if (prop instanceof IntegerProp || prop instanceof LongProp) {
			return "整数";
		}
		if (prop instanceof DecimalProp) {
			return "小数";
		}
		if (prop instanceof BooleanProp) {
			return "复选框";
		}
		if (prop instanceof ComboProp) {
			return "下拉列表";
		}
		return "文本";
	}

	/**
	 * The field nodes of a bill, flat: entry nodes (parent = the bill) and field nodes (id = "field" for header fields,
	 * "entry.field" for entry fields, parent = the entry), honouring includePKField, onlyPhysicsField and
	 * matchedProperty (same kind of field; base data of the same entity).
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter p) {
		return buildNodes(p, p.isIncludePKField());
	}

	/**
	 * As buildFldTreeNodes, always with the id fields (for calculations and id mappings).
	 */
	public static List<TreeNode> buildFldCalTreeNodes(BillTreeBuildParameter p) {
		return buildNodes(p, true);
	}

	/**
	 * Starts at the main type, with the main type's name as parent id and an empty key prefix.
	 */
	private static List<TreeNode> buildNodes(BillTreeBuildParameter p, boolean includePK) {
		List<TreeNode> nodes = new ArrayList<>(16);
		addNodes(nodes, p, p.getMainType(), p.getMainType().getName(), "", includePK);
		return nodes;
	}

	private static void addNodes(List<TreeNode> nodes, BillTreeBuildParameter p, EntityType type, String parentId, String prefix,
			boolean includePK) {
		// Entry properties add an entry node under parentId and recurse into the entry's item
		// type, whose fields get the entry name as parent id and "entry." as key prefix; a nested
		// entry restarts the prefix with its own name, e.g. "subentry.field".
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp) {
				nodes.add(new TreeNode(parentId, prop.getName(), prop.getDisplayName().toString()));
				// The entry node is added even if all of its fields are filtered out later.
				addNodes(nodes, p, (EntityType) ((EntryProp) prop).getItemType(), prop.getName(), prop.getName() + ".", includePK);
				continue;
			}
			boolean pk = "id".equals(prop.getName());
			// Skipped: reference-id properties, seq, id unless includePK (entry ids included),
			// non-stored fields when onlyPhysicsField is set, and fields that do not match
			// matchedProperty; entry nodes are never filtered.
			if (prop instanceof RefIdProp || "seq".equals(prop.getName()) || (pk && !includePK)
					|| (p.isOnlyPhysicsField() && ((DynamicProperty) prop).isDbIgnore()) || !matches(p.getMatchedProperty(), prop)) {
				continue;
			}
			nodes.add(new TreeNode(parentId, prefix + prop.getName(), prop.getDisplayName().toString()));
		}
	}

	private static boolean matches(IDataEntityProperty matched, IDataEntityProperty prop) {
		// No matched property accepts everything; two base-data fields match when they point to
		// the same base entity; otherwise the runtime classes must be identical, so a subclass
		// does not match its parent class.
		if (matched == null) {
			return true;
		}
		if (matched instanceof BasedataProp && prop instanceof BasedataProp) {
			return ((BasedataProp) matched).getBaseEntityId().equals(((BasedataProp) prop).getBaseEntityId());
		}
		return matched.getClass() == prop.getClass();
	}

	/**
	 * 按字段全路径（如 entryentity.material.number）逐段找属性：段名 → 属性，找不到的段为 null
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		// Keys are segment names, e.g. "entryentity.material.number" gives entryentity, then
		// material inside the entry, then number on material's base-data type; if a name repeats,
		// its value is overwritten but keeps its first position.
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		IDataEntityType type = mainType;
		for (String name : fullPropName.split("\\.")) {
			IDataEntityProperty prop = null;
			// The main type is searched with findProperty, any other DynamicObjectType with
			// getProperty; after a segment that is missing, or is neither an entry nor base data,
			// the type is null and every later segment maps to null.
			if (type instanceof MainEntityType) {
				prop = ((MainEntityType) type).findProperty(name);
			} else if (type instanceof DynamicObjectType) {
				prop = ((DynamicObjectType) type).getProperty(name);
			}
			props.put(name, prop);
			if (prop instanceof EntryProp) {
				type = ((EntryProp) prop).getItemType();
			} else if (prop instanceof BasedataProp) {
				type = ((BasedataProp) prop).getComplexType();
			} else {
				type = null;
			}
		}
		return props;
	}

	/** 供应单模型、需求单模型、BOM展开模型的设计父模板 */
	private static final List<String> MODEL_PARENTS = Arrays.asList("0P88ZX8KL8P3", "0P89LIWGDWP7", "0P89=T3YXR6K");

	/**
	 * 实体（bos_entityobject，主键为实体编码）是否都是计划模型
	 */
	public static boolean isAllMsplanModel(DynamicObject[] entityObjs) {
		// A null or empty array gives false rather than a vacuous true.
		if (entityObjs == null || entityObjs.length == 0) {
			return false;
		}
		List<String> models = new ArrayList<>();
		// Collects the numbers of all entity designs whose parent is one of the model templates,
		// with one metadata query per call.
		String sql = "select fnumber from T_META_ENTITYDESIGN where fparentid in ('" + String.join("','", MODEL_PARENTS) + "')";
		try (DataSet dataSet = DB.queryDataSet(BillFieldEntityHelper.class.getName(), DBRoute.meta, sql)) {
			while (dataSet.hasNext()) {
				models.add((String) dataSet.next().get("fnumber"));
			}
		}
		for (DynamicObject entityObj : entityObjs) {
			// A null element, or one whose primary key is not among the collected numbers, makes
			// the whole result false.
			if (entityObj == null || !models.contains(String.valueOf(entityObj.getPkValue()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 实体中是否有报表模型（继承报表模板 3H565I47ZN/P）
	 */
	public static boolean isReportExtModel(DynamicObject[] entityObjs) {
		// A null array gives false and null elements are skipped; the method returns true at the
		// first entity whose metadata inheritpath contains the template id, running one exists
		// query per entity until then.
		if (entityObjs == null) {
			return false;
		}
		for (DynamicObject entityObj : entityObjs) {
			if (entityObj != null && QueryServiceHelper.exists("bos_entitymeta", new QFilter[]{
					new QFilter("number", "=", entityObj.getPkValue()), new QFilter("inheritpath", "like", "%3H565I47ZN/P%")})) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 必录字段，分录字段的键为“分录.字段”
	 */
	public static Map<String, IDataEntityProperty> getMustInputFields(MainEntityType type) {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		// getAllFields covers header and entry fields; FieldProp and BasedataProp each have their
		// own isMustInput, and any other kind of property counts as optional.
		for (IDataEntityProperty prop : type.getAllFields().values()) {
			boolean must = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput() : prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput();
			if (must) {
				fields.put(prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + prop.getName() : prop.getName(), prop);
			}
		}
		return fields;
	}

	/**
	 * 字段标题，分录字段前加分录标题（不含空格）
	 */
	public static String getAbsoluteDisplayPropertyName(IDataEntityProperty prop) {
		// E.g. entry caption "Material Entry" and field caption "Qty" give "MaterialEntry.Qty";
		// every space is removed, including those inside captions.
		String caption = prop.getDisplayName().toString();
		if (prop.getParent() instanceof EntryType) {
			caption = ((EntryType) prop.getParent()).getDisplayName() + "." + caption;
		}
		return caption.replace(" ", "");
	}

	/**
	 * 字段路径（如 entryentity.material.number）各段的标题，以“.”相连
	 */
	public static String buildPropFullCaption(MainEntityType type, String fullPropName) {
		List<String> captions = new ArrayList<>();
		for (Map.Entry<String, IDataEntityProperty> segment : findPropertys(type, fullPropName).entrySet()) {
			// Unresolved segments keep their raw name, and because findPropertys keys by segment
			// name, a repeated name yields a single caption.
			captions.add(segment.getValue() == null ? segment.getKey() : segment.getValue().getDisplayName().toString());
		}
		return String.join(".", captions);
	}

	/**
	 * 可作弹性维度的字段（基础资料字段）及其所在分录的结点
	 */
	public static List<TreeNode> buildFlexFldTreeNodes(BillTreeBuildParameter p) {
		List<TreeNode> nodes = buildFldTreeNodes(p);
		// First pass keeps a node only if its last key segment is a base-data property or its
		// whole id is an entry; e.g. "entryentity.material" is looked up as "material" on the main
		// type.
		nodes.removeIf(n -> !(p.getMainType().findProperty(n.getId().substring(n.getId().lastIndexOf('.') + 1)) instanceof BasedataProp)
				&& !(p.getMainType().findProperty(n.getId()) instanceof EntryProp));
		// Second pass drops entry nodes with no remaining child, so only entries that hold at
		// least one base-data field stay.
		nodes.removeIf(n -> p.getMainType().findProperty(n.getId()) instanceof EntryProp
				&& nodes.stream().noneMatch(c -> n.getId().equals(c.getParentid())));
		return nodes;
	}
}
