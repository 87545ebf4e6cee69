package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 资源检查工具：检查结果的构建、检查点设置、实体字段与过滤条件描述
 */
public class ResourceCheckUtils {

	public static final String ENTITY_RESOURCECHECK = "msplan_resourcecheck";
	public static final String ENTITY_CHECKRESULT = "msplan_checkresult";
	public static final String ENTITY_CHECKRESULTSUM = "msplan_checkresultsum";
	private static final String APPPARAM = "mpscmm-msplan-formplugin";

	private ResourceCheckUtils() {
	}

	/**
	 * Starts a run of the selected configs: a new tag id, a result header per config to check (entity resultentitynumber,
	 * by default msplan_checkresult), for a group check also its items' headers and the group's summary rows. Fills the
	 * ids of the configs to run and, per config, the selected configs it runs for.
	 */
	public static Long buildResultData(Object[] resourceCheckIds, Set<Long> allResourceCheckIds, Map<Long, Set<Long>> srcMap) {
		return build(resourceCheckIds, null, allResourceCheckIds, srcMap);
	}

	/**
	 * As above, checking only the chosen business bills (their ids are kept on the result headers of the run).
	 */
	public static Long buildResultData(Set<Long> bizBillIds, Set<Long> resourceCheckIds, Set<Long> allResourceCheckIds,
			Map<Long, Set<Long>> srcMap) {
		return build(resourceCheckIds.toArray(), bizBillIds, allResourceCheckIds, srcMap);
	}

	private static Long build(Object[] ids, Set<Long> bizBillIds, Set<Long> allIds, Map<Long, Set<Long>> srcMap) {
		long tagId = ID.genLongIds(1)[0];
		DynamicObject[] configs = BusinessDataServiceHelper.load(ids, getMainEntityType(ENTITY_RESOURCECHECK));
		Map<Long, DynamicObject> headers = new LinkedHashMap<>(16);
		List<DynamicObject> sums = new ArrayList<>(16);
		for (DynamicObject config : configs) {
			long configId = config.getLong("id");
			DynamicObject head = newHeader(config, tagId, bizBillIds, headers);
			if (!"B".equals(config.getString("checkrange"))) {
				allIds.add(configId);
				srcMap.computeIfAbsent(configId, k -> new HashSet<>(4)).add(configId);
				continue;
			}
			for (DynamicObject row : config.getDynamicObjectCollection("groupcheckentry")) {
				DynamicObject item = row.getDynamicObject("resourcecheckitem");
				if (item == null) {
					continue;
				}
				long itemId = item.getLong("id");
				DynamicObject itemHead = newHeader(item, tagId, bizBillIds, headers);
				long sumId = ID.genLongIds(1)[0];
				DynamicObject sumRow = head.getDynamicObjectCollection("sumentry").addNew();
				sumRow.set("id", sumId);
				sumRow.set("detialitem", item);
				DynamicObject sum = BusinessDataServiceHelper.newDynamicObject(ENTITY_CHECKRESULTSUM);
				sum.set("id", sumId);
				sum.set("headid", head.getLong("id"));
				sum.set("detialitem", item);
				sum.set("itemresultid", itemHead.getLong("id"));
				sums.add(sum);
				allIds.add(itemId);
				srcMap.computeIfAbsent(itemId, k -> new HashSet<>(4)).add(configId);
			}
		}
		SaveServiceHelper.save(headers.values().toArray(new DynamicObject[0]));
		SaveServiceHelper.save(sums.toArray(new DynamicObject[0]));
		List<DynamicObject> changed = new ArrayList<>(headers.size());
		for (Map.Entry<Long, DynamicObject> e : headers.entrySet()) {
			DynamicObject config = BusinessDataServiceHelper.loadSingle(e.getKey(), ENTITY_RESOURCECHECK);
			config.set("lastcheckresultid", e.getValue().getLong("id"));
			config.set("lastcheckresult", e.getValue().getString("billno"));
			changed.add(config);
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
		return tagId;
	}

	/** The result header of a config in this run (one per config and tag). */
	private static DynamicObject newHeader(DynamicObject config, long tagId, Set<Long> bizBillIds, Map<Long, DynamicObject> headers) {
		long configId = config.getLong("id");
		DynamicObject head = headers.get(configId);
		if (head != null) {
			return head;
		}
		head = BusinessDataServiceHelper.newDynamicObject(getResultEntityNumber(config));
		head.set("id", ID.genLongIds(1)[0]);
		head.set("billno", config.getString("number") + "-" + tagId);
		head.set("tagid", tagId);
		head.set("resourcecheck", config);
		head.set("checkdate", new Date());
		if (bizBillIds != null) {
			head.set("bizbillids", StringUtils.join(bizBillIds.toArray(), ","));
		}
		headers.put(configId, head);
		return head;
	}

	/** The result entity of a config: its resultentitynumber, by default msplan_checkresult. */
	public static String getResultEntityNumber(DynamicObject config) {
		DynamicObject entity = config.getDynamicObject("resultentitynumber");
		return entity == null ? ENTITY_CHECKRESULT : (String) entity.getPkValue();
	}

	/**
	 * Marks (or unmarks) configs as the check point of their business bill lists.
	 */
	public static void setDefaultValue(Object[] resourceCheckIds, boolean isDefault) {
		DynamicObject[] configs = BusinessDataServiceHelper.load(resourceCheckIds, getMainEntityType(ENTITY_RESOURCECHECK));
		for (DynamicObject config : configs) {
			config.set("isdefault", isDefault);
		}
		SaveServiceHelper.save(configs);
	}

	/**
	 * The fields of an entry of an entity (id and seq included), by key.
	 */
	public static Map<String, IDataEntityProperty> getEntityEntryFields(String entityNumber, String entryKey) {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>(16);
		IDataEntityProperty entry = getMainEntityType(entityNumber).findProperty(entryKey);
		if (entry instanceof EntryProp) {
			for (IDataEntityProperty p : ((EntryProp) entry).getItemType().getProperties()) {
				if (!(p instanceof RefIdProp)) {
					fields.put(p.getName(), p);
				}
			}
		}
		return fields;
	}

	/**
	 * The caption of a field of an entity, by its key or dotted path ("entry.field", "basedata.number"): the captions of
	 * the path's parts joined by ".".
	 */
	public static String getFieldName(String entityNumber, String fieldKey) {
		if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)) {
			return "";
		}
		String path = fieldKey.startsWith(entityNumber + ".") ? fieldKey.substring(entityNumber.length() + 1) : fieldKey;
		EntityType type = getMainEntityType(entityNumber);
		StringBuilder caption = new StringBuilder();
		for (String part : path.split("\\.")) {
			IDataEntityProperty p = type instanceof MainEntityType ? ((MainEntityType) type).findProperty(part) : type.getProperty(part);
			if (caption.length() > 0) {
				caption.append('.');
			}
			if (p == null) {
				caption.append(part);
				break;
			}
			caption.append(p.getDisplayName().toString());
			if (p instanceof EntryProp) {
				type = (EntityType) ((EntryProp) p).getItemType();
			} else if (p instanceof BasedataProp) {
				type = getMainEntityType(((BasedataProp) p).getBaseEntityId());
			}
		}
		return caption.toString();
	}

	/**
	 * The readable text of a filter condition (JSON) of an entity: each row's description, joined by "并且"/"或者";
	 * cut at 2000 characters. Null for a blank filter.
	 */
	public static String translateJsonString(String filterJson, String entityNumber) {
		if (StringUtils.isBlank(filterJson) || StringUtils.isBlank(entityNumber)) {
			return null;
		}
		FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
		MainEntityType type = getMainEntityType(entityNumber);
		StringBuilder text = new StringBuilder();
		List<SimpleFilterRow> rows = condition.getFilterRow();
		for (int i = 0; i < rows.size(); i++) {
			SimpleFilterRow row = rows.get(i);
			String left = row.getLeftBracket();
			String right = row.getRightBracket();
			row.setLeftBracket("");
			row.setRightBracket("");
			FilterCondition one = new FilterCondition();
			List<SimpleFilterRow> oneRow = new ArrayList<>(1);
			oneRow.add(row);
			one.setFilterRow(oneRow);
			FilterBuilder builder = new FilterBuilder(type, one, false);
			builder.buildFilter(false);
			text.append(left).append(builder.getFilterString().trim()).append(right);
			if (i < rows.size() - 1) {
				String logic = "1".equals(rows.get(i + 1).getLogic())
						? ResManager.loadKDString("或者", "ResourceCheckUtils_01", APPPARAM)
						: ResManager.loadKDString("并且", "ResourceCheckUtils_02", APPPARAM);
				text.append(' ').append(logic).append(' ');
			}
		}
		String filterStr = text.toString();
		if (filterStr.length() > 2000) {
			filterStr = filterStr.substring(0, 1990) + "...";
		}
		return filterStr;
	}

	public static MainEntityType getMainEntityType(String entityNumber) {
		return EntityMetadataCache.getDataEntityType(entityNumber);
	}

	/** Config ids from the job parameter "[1, 2]". */
	public static Set<Long> parseIds(String ids) {
		Set<Long> set = new HashSet<>(16);
		for (String s : ids.replaceAll("[\\[\\]\\s]", "").split(",")) {
			if (!s.isEmpty()) {
				set.add(Long.valueOf(s));
			}
		}
		return set;
	}

}
