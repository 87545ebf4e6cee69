// Stand-in for the Kingdee Cosmic platform class of this name: an entity (header or entry) built from the JSON metadata.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.RefIdProp;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Every field of this entity and of its entries, by key (not the primary keys, entries or the "_id" companions). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                all.putAll(((EntityType) ((DynamicCollectionProperty) p).getItemType()).getAllFields());
            } else if (p != getPrimaryKey() && !(p instanceof RefIdProp) && !"seq".equals(p.getName())) {
                all.put(p.getName(), p);
            }
        }
        return all;
    }

    /** The fields of this entity by key: neither its pk, its seq, its entries nor the hidden id of a reference. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p != getPrimaryKey() && !(p instanceof DynamicCollectionProperty) && !(p instanceof RefIdProp) && !"seq".equals(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
