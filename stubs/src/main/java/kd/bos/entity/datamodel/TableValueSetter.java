// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The values of new entry rows: added row by row in the order of the fields given, or set by field and row index. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(List.of(fields));
    }

    private Map<String, Object> row(int index) {
        while (rows.size() <= index) {
            rows.add(new LinkedHashMap<>());
        }
        return rows.get(index);
    }

    public TableValueSetter addRow(Object... values) {
        Map<String, Object> r = row(rows.size());
        for (int i = 0; i < values.length && i < fields.size(); i++) {
            r.put(fields.get(i), values[i]);
        }
        return this;
    }

    public void set(String field, Object value, int rowIndex) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        row(rowIndex).put(field, value);
    }

    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    /** The rows' values in the order of getFields(). */
    public List<Object[]> getRows() {
        List<Object[]> list = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[fields.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(fields.get(i));
            }
            list.add(values);
        }
        return list;
    }

    public int getCount() {
        return rows.size();
    }

    public Map<String, Object> getRow(int rowIndex) {
        return rows.get(rowIndex);
    }
}
