// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

import java.util.BitSet;

/** Which properties of one object the user changed (by ordinal): what makes a form ask before closing. */
public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }

    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clear() {
        bizChanged.clear();
    }
}
