// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values of new entry rows, set by row index or added row by row in the order of the fields given. */
public class TableValueSetter {
    private final String[] fields;
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    private Map<String, Object> row(int index) {
        while (rows.size() <= index) {
            rows.add(new LinkedHashMap<>());
        }
        return rows.get(index);
    }

    public void set(String field, Object value, int rowIndex) {
        row(rowIndex).put(field, value);
    }

    public void addRow(Object... values) {
        Map<String, Object> r = row(rows.size());
        for (int i = 0; i < values.length && i < fields.length; i++) {
            r.put(fields[i], values[i]);
        }
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int rowIndex) {
        return rows.get(rowIndex);
    }
}
