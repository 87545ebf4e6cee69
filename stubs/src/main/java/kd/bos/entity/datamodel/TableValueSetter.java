// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rows of values for batchCreateNewEntryRow, in the order of the fields. */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public void addField(String field) {
        fields.add(field);
    }

    /** One value of a row, naming the field if it is new. */
    public void set(String field, Object value, int row) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
        int col = fields.indexOf(field);
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        if (rows.get(row).length <= col) {
            rows.set(row, Arrays.copyOf(rows.get(row), col + 1));
        }
        rows.get(row)[col] = value;
    }

    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
