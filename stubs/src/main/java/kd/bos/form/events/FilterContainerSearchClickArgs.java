// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Object>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Object>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** One value as itself, several as their list, none as null. */
    public Object getFilterValue(String fieldName) {
        List<Object> values = filterValues.get(fieldName);
        if (values == null || values.isEmpty()) {
            return null;
        }
        return values.size() == 1 ? values.get(0) : values;
    }
}
