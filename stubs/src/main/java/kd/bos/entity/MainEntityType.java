// Stand-in for the Kingdee Cosmic platform class of this name: a form's main entity, built from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String appId;
    private String inheritPath = "";
    private String kind;
    private boolean stringPk;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** bill, basedata, dynamic, parameter, report (the stand-in metadata's "kind"). */
    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    /** Every entity of this form: the header by its own number, each entry and sub-entry by its key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                EntityType item = (EntityType) ((EntryProp) p).getItemType();
                all.put(p.getName(), item);
                collect(item, all);
            }
        }
    }

    /** Finds a field of the header, an entry or a sub-entry. */
    public IDataEntityProperty findProperty(String key) {
        for (EntityType t : getAllEntities().values()) {
            IDataEntityProperty p = t.getProperty(key);
            if (p != null && !(p == t.getPrimaryKey() && t != this)) {
                return p;
            }
        }
        return null;
    }
}
