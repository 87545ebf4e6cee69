// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.entity;

/** Whether an object was changed by the user (kept, not otherwise used by the stand-in). */
public class DataEntityState {
    private boolean bizChanged;

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }
}
