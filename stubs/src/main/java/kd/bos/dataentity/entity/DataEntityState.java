// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

/** Which properties of a data object the user changed. */
public class DataEntityState {
    private final Set<Integer> changed = new HashSet<>();
    private boolean bizChanged;

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
        if (!bizChanged) {
            changed.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean value) {
        if (value) {
            changed.add(ordinal);
        } else {
            changed.remove(ordinal);
        }
    }

    public boolean isBizChanged() {
        return bizChanged || !changed.isEmpty();
    }
}
