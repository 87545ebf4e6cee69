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
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 实体元数据工具：字段树、必录字段、字段标题、字段类型
 */
public class BillFieldEntityHelper {

	/** 供应单模型、需求单模型、BOM展开模型的设计父模板 */
	private static final List<String> MODEL_PARENTS = Arrays.asList("0P88ZX8KL8P3", "0P89LIWGDWP7", "0P89=T3YXR6K");
	private static final String REPORT_INHERITPATH = "3H565I47ZN/P";

	/**
	 * 实体（bos_entityobject，主键为实体编码）是否都是计划模型
	 */
	public static boolean isAllMsplanModel(DynamicObject[] entityObjs) {
		if (entityObjs == null || entityObjs.length == 0) {
			return false;
		}
		List<String> models = new ArrayList<>();
		String sql = "select fnumber from T_META_ENTITYDESIGN where fparentid in ('" + String.join("','", MODEL_PARENTS) + "')";
		try (DataSet dataSet = DB.queryDataSet(BillFieldEntityHelper.class.getName(), DBRoute.meta, sql)) {
			while (dataSet.hasNext()) {
				models.add((String) dataSet.next().get("fnumber"));
			}
		}
		for (DynamicObject entityObj : entityObjs) {
			if (entityObj == null || !models.contains(String.valueOf(entityObj.getPkValue()))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 实体中是否有报表模型（继承报表模板）
	 */
	public static boolean isReportExtModel(DynamicObject[] entityObjs) {
		if (entityObjs == null) {
			return false;
		}
		for (DynamicObject entityObj : entityObjs) {
			if (entityObj != null && QueryServiceHelper.exists("bos_entitymeta", new QFilter[]{
					new QFilter("number", "=", entityObj.getPkValue()), new QFilter("inheritpath", "like", "%" + REPORT_INHERITPATH + "%")})) {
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
		for (IDataEntityProperty prop : type.getAllFields().values()) {
			boolean must = prop instanceof FieldProp ? ((FieldProp) prop).isMustInput() : prop instanceof BasedataProp && ((BasedataProp) prop).isMustInput();
			if (must) {
				fields.put(fullKey(prop), prop);
			}
		}
		return fields;
	}

	private static String fullKey(IDataEntityProperty prop) {
		return prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + prop.getName() : prop.getName();
	}

	/**
	 * 字段标题，分录字段前加分录标题（不含空格）
	 */
	public static String getAbsoluteDisplayPropertyName(IDataEntityProperty prop) {
		String caption = prop.getDisplayName().toString();
		if (prop.getParent() instanceof EntryType) {
			caption = ((EntryType) prop.getParent()).getDisplayName() + "." + caption;
		}
		return caption.replace(" ", "");
	}

	/**
	 * 字段路径（如 entryentity.material.number）各段的标题
	 */
	public static String buildPropFullCaption(MainEntityType type, String fullPropName) {
		List<String> captions = new ArrayList<>();
		EntityType current = type;
		for (String name : fullPropName.split("\\.")) {
			IDataEntityProperty prop = current == null ? null : current instanceof MainEntityType ? ((MainEntityType) current).findProperty(name) : current.getProperty(name);
			if (prop == null) {
				captions.add(name);
				current = null;
			} else if (prop instanceof EntryProp) {
				current = (EntityType) ((EntryProp) prop).getItemType();
				captions.add(((EntityType) current).getDisplayName().toString());
			} else {
				captions.add(prop.getDisplayName().toString());
				current = prop instanceof BasedataProp ? (EntityType) ((BasedataProp) prop).getComplexType() : null;
			}
		}
		return String.join(".", captions);
	}

	/**
	 * 实体的字段树（平铺）：分录、基础资料结点及其下的字段结点，结点 id 为字段的全路径
	 */
	public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter parameter) {
		return buildNodes(parameter, false);
	}

	/**
	 * 可作弹性维度的字段树（基础资料字段）
	 */
	public static List<TreeNode> buildFlexFldTreeNodes(BillTreeBuildParameter parameter) {
		return buildNodes(parameter, true);
	}

	private static List<TreeNode> buildNodes(BillTreeBuildParameter parameter, boolean onlyFlex) {
		MainEntityType mainType = parameter.getMainType();
		List<TreeNode> nodes = new ArrayList<>();
		addFieldNodes(nodes, mainType, "", mainType.getName(), parameter, onlyFlex);
		for (IDataEntityProperty prop : mainType.getProperties()) {
			if (prop instanceof EntryProp) {
				EntityType entry = (EntityType) ((EntryProp) prop).getItemType();
				List<TreeNode> children = new ArrayList<>();
				addFieldNodes(children, entry, prop.getName() + ".", prop.getName(), parameter, onlyFlex);
				if (!children.isEmpty()) {
					nodes.add(new TreeNode(mainType.getName(), prop.getName(), entry.getDisplayName().toString()));
					nodes.addAll(children);
				}
			}
		}
		return nodes;
	}

	private static void addFieldNodes(List<TreeNode> nodes, EntityType type, String prefix, String parentId, BillTreeBuildParameter parameter, boolean onlyFlex) {
		IDataEntityProperty matched = parameter.getMatchedProperty();
		for (IDataEntityProperty prop : type.getProperties()) {
			if (prop instanceof EntryProp || prop instanceof RefIdProp || "seq".equals(prop.getName())
					|| (prop == type.getPrimaryKey() && !parameter.isIncludePKField())
					|| (parameter.isOnlyPhysicsField() && ((DynamicProperty) prop).isDbIgnore())) {
				continue;
			}
			String id = prefix + prop.getName();
			if (prop instanceof BasedataProp) {
				List<TreeNode> subNodes = new ArrayList<>();
				EntityType ref = (EntityType) ((BasedataProp) prop).getComplexType();
				for (IDataEntityProperty sub : ref.getProperties()) {
					if (!onlyFlex && (sub instanceof FieldProp) && (matched == null || matches(sub, matched))) {
						subNodes.add(new TreeNode(id, id + "." + sub.getName(), prop.getDisplayName() + "." + sub.getDisplayName()));
					}
				}
				if (matched == null || matches(prop, matched) || !subNodes.isEmpty()) {
					nodes.add(new TreeNode(parentId, id, prop.getDisplayName().toString()));
					nodes.addAll(subNodes);
				}
			} else if (!onlyFlex && (matched == null || matches(prop, matched))) {
				nodes.add(new TreeNode(parentId, id, prop.getDisplayName().toString()));
			}
		}
	}

	/** 字段可以对应：同一类字段，基础资料须是同一基础资料 */
	private static boolean matches(IDataEntityProperty prop, IDataEntityProperty matched) {
		if (prop instanceof BasedataProp || matched instanceof BasedataProp) {
			return prop instanceof BasedataProp && matched instanceof BasedataProp
					&& ((BasedataProp) prop).getBaseEntityId().equals(((BasedataProp) matched).getBaseEntityId());
		}
		return prop.getClass() == matched.getClass();
	}

	/**
	 * 字段的数据类型
	 */
	public static String getMetaDataFieldType(DynamicProperty prop) {
		if (prop instanceof OrgProp) {
			return "组织";
		} else if (prop instanceof BasedataProp) {
			return "基础资料";
		} else if (prop instanceof ComboProp) {
			return "下拉列表";
		} else if (prop instanceof BooleanProp) {
			return "复选框";
		} else if (prop instanceof DateTimeProp || prop instanceof DateProp) {
			return "日期";
		} else if (prop instanceof DecimalProp) {
			return "小数";
		} else if (prop instanceof IntegerProp || prop instanceof LongProp) {
			return "整数";
		}
		return "文本";
	}

	/**
	 * 按字段全路径（如 entryentity.material.number）逐段找属性：段名 → 属性，找不到的段为 null
	 */
	public static Map<String, IDataEntityProperty> findPropertys(EntityType mainType, String fullPropName) {
		Map<String, IDataEntityProperty> props = new LinkedHashMap<>();
		IDataEntityType type = mainType;
		for (String name : fullPropName.split("\\.")) {
			IDataEntityProperty prop = null;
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
}
