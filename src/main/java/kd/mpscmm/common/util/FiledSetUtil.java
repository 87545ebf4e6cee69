/*
 * Copies field values from one dynamic object to another by property name. setEntryDatas applies
 * the same copy to every row of an entry, adding rows to the target.
 */
package kd.mpscmm.common.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * 按字段名复制数据：简单字段与基础资料字段，分录不复制
 */
public class FiledSetUtil {

	public static void setFiledData(DynamicObject source, DynamicObject target, List<String> noSetFields) {
		for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
			String name = property.getName();
			// Collection properties (entries) are skipped, as are names in the exclusion list and
			// names the target does not have. A type mismatch between the two objects therefore
			// only drops fields.
			if (property instanceof DynamicCollectionProperty || noSetFields.contains(name) || !target.containsProperty(name)) {
				continue;
			}
			// A base-data value is passed over as the object get returns.
			target.set(name, source.get(name));
		}
	}

	public static void setEntryDatas(DynamicObjectCollection source, DynamicObjectCollection target,
			List<String> noSetFields) {
		for (DynamicObject row : source) {
			DynamicObject newRow = target.addNew();
			setFiledData(row, newRow, noSetFields);
			// seq is the target's size after the add, so appending 3 rows to a target that already
			// has 2 gives seq 3, 4 and 5.
			newRow.set("seq", target.size());
		}
	}
}
