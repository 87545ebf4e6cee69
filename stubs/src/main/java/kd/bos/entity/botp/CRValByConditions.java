// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.List;

/** A value chosen by conditions: its branches in order (JSON bean). */
public class CRValByConditions {
    private List<CRValByCondition> items = new ArrayList<>();
    private String description;

    /** What the user reads of the whole value. */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CRValByCondition> getItems() {
        return items;
    }

    public void setItems(List<CRValByCondition> items) {
        this.items = items;
    }
}
