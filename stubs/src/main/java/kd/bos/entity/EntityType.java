// Stand-in for the Kingdee Cosmic platform class of this name: an entity (header or entry) built from the JSON metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.RefIdProp;

public class EntityType extends DynamicObjectType {
    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity by key: neither its pk, its seq, its entries nor the hidden id of a reference. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p != getPrimaryKey() && !(p instanceof EntryProp) && !(p instanceof RefIdProp)
                    && !("seq".equals(p.getName()) && this instanceof EntryType)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
