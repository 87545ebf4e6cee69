// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity;

/** The main entity of a base-data form. */
public class BasedataEntityType extends RefEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
