package kd.mpscmm.msplan.mrp.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * 单据字段元数据辅助
 */
public class BillFieldEntityHelper {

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
