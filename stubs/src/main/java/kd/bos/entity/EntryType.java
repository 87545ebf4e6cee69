// Stand-in for the Kingdee Cosmic platform class of this name: the type of an entry's rows.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryType extends EntityType {
    /** The fields of the entry rows by key. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            map.put(p.getName(), p);
        }
        return map;
    }

    public EntryType(String name) {
        super(name);
    }
}
