// Stand-in for the Kingdee Cosmic platform class of this name: a sub-entry (rows of an entry row).
package kd.bos.entity.property;

public class SubEntryProp extends EntryProp {
}
