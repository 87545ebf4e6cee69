// Stand-in for the Kingdee Cosmic platform class of this name: the type of a referenced record (its entity and app).
package kd.bos.entity;

public class RefEntityType extends MainEntityType {
    public RefEntityType(String name) {
        super(name);
    }
}
