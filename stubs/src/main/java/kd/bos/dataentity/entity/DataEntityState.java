// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

/** Which properties of an object count as changed by the user (by ordinal). */
public class DataEntityState {
    private final Set<Integer> notChanged = new HashSet<>();

    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            notChanged.remove(ordinal);
        } else {
            notChanged.add(ordinal);
        }
    }
}
