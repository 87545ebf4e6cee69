// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;

public class EntityMetadata {
    private final Map<String, Field<?>> fields = new LinkedHashMap<>();

    private String key;

    /** The entity's number. */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return new ArrayList<>(fields.values());
    }

    public Map<String, Field<?>> fields() {
        return fields;
    }

    public Field<?> getFieldById(String id) {
        return fields.get(id);
    }
}
