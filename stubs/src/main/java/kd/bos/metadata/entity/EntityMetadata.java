// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

/** The designer metadata of an entity: its items (fields, including the base-data property fields). */
public class EntityMetadata {
    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
