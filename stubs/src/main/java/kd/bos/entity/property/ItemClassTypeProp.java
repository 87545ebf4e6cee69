// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeProp extends TextProp {
    private final List<String> baseEntityIds = new ArrayList<>();

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }
}
