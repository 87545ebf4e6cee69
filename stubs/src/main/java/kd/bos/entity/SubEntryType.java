// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity;

/** The type of a sub-entry's rows. */
public class SubEntryType extends EntryType {
    public SubEntryType(String name) {
        super(name);
    }
}
