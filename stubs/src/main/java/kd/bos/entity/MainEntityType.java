// Stand-in for the Kingdee Cosmic platform class of this name: a form's main entity, built from metadata/<number>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private String inheritPath = "";
    private boolean stringPk;

    private kd.bos.dataentity.entity.LocaleString displayName;

    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(kd.bos.dataentity.entity.LocaleString displayName) {
        this.displayName = displayName;
    }

    private String tableOf;

    /** The entity whose (entry) table this entity reads, or null when it has its own table. */
    public String getTableOf() {
        return tableOf;
    }

    public void setTableOf(String tableOf) {
        this.tableOf = tableOf;
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    public boolean isStringPk() {
        return stringPk;
    }

    public void setStringPk(boolean stringPk) {
        this.stringPk = stringPk;
    }

    /** Every entity of this form: the header by its own number, each entry by its key. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        addEntries(this, all);
        return all;
    }

    /** Entries and their sub-entries (not the rows of multi-select base-data fields). */
    private static void addEntries(EntityType t, Map<String, EntityType> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                EntityType et = (EntityType) ((EntryProp) p).getItemType();
                all.put(p.getName(), et);
                addEntries(et, all);
            }
        }
    }

    /** Finds a field of the header or of an entry. */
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
