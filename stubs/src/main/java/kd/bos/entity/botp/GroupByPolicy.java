// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.botp;

public class GroupByPolicy {
    private final String groupMode;

    public GroupByPolicy(String groupMode) {
        this.groupMode = groupMode;
    }

    /** "OneToOne": each source bill gives its own target bill; else sources are merged. */
    public String getGroupMode() {
        return groupMode;
    }
}
