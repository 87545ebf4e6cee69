// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

/** Which properties of an object the user changed (by ordinal). */
public class DataEntityState {
    private final Set<Integer> bizChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChanged.add(ordinal);
        } else {
            bizChanged.remove(ordinal);
        }
    }

    /** The whole object changed or not. */
    public void setBizChanged(boolean changed) {
        setBizChanged(-1, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.contains(ordinal);
    }

    public void clear() {
        bizChanged.clear();
    }
}
