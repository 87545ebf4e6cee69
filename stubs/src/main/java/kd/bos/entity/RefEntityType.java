// Stand-in for the Kingdee Cosmic platform class of this name: the type of a referenced record (its entity and app).
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }

    /** The app of the entity: the metadata's "app", else the part of its number before the first "_". */
    public String getAppId() {
        String app = kd.bos.standin.Meta.form(getName()).app;
        return app != null ? app : getName().split("_")[0];
    }
}
