/*
 * Builds the column descriptions offered in filter conditions for an entity, walking the header
 * fields and, recursively, each entry's fields into one flat list of maps. Base-data fields are
 * exposed through their number, and every column records the main entity's name as entityId.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 实体元数据：过滤条件可选的字段列
 */
public class MrpEntityTypeUtil {

	/**
	 * The filter columns of an entity: its header fields, its entries' fields ("entry.field"), base data by number
	 * ("field.number"); each with fieldName, fieldCaption, type, fieldType, entityId and compareGroupID.
	 */
	public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
		List<Map<String, Object>> cols = new ArrayList<>(16);
		addColumns(cols, type, type, "", "");
		return cols;
	}

	private void addColumns(List<Map<String, Object>> cols, MainEntityType main, EntityType type, String prefix, String captionPrefix) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				// Entry fields get the key prefix "entry." and the caption prefix "EntryCaption.";
				// a nested entry restarts both prefixes with its own name and caption.
				addColumns(cols, main, (EntityType) ((EntryProp) p).getItemType(), p.getName() + ".",
						p.getDisplayName().toString() + ".");
				continue;
			}
			// Skips properties that are not DynamicProperty, non-stored ones, seq, and id inside
			// entries; the header id is kept.
			if (!(p instanceof DynamicProperty) || ((DynamicProperty) p).isDbIgnore() || "seq".equals(p.getName())
					|| ("id".equals(p.getName()) && !prefix.isEmpty())) {
				continue;
			}
			boolean ref = p instanceof BasedataProp;
			Map<String, Object> col = new HashMap<>(8);
			// E.g. a header base-data field "material" gives "material.number" with fieldType and
			// compareGroupID "basedata"; a field without a property type falls back to "" for
			// fieldType and "text" for compareGroupID.
			col.put("fieldName", prefix + p.getName() + (ref ? ".number" : ""));
			col.put("fieldCaption", captionPrefix + p.getDisplayName().toString());
			col.put("type", p.getClass().getSimpleName());
			col.put("fieldType", ref ? "basedata" : p.getPropertyType() == null ? "" : p.getPropertyType().getSimpleName());
			col.put("entityId", main.getName());
			col.put("compareGroupID", ref ? "basedata" : p.getPropertyType() == null ? "text" : p.getPropertyType().getSimpleName());
			cols.add(col);
		}
	}
}
