// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Values of new entry rows: rows of the named fields (addRow), or field by field (set, naming fields as it goes). */
public class TableValueSetter {
    private String[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields = fields;
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public void set(String field, Object value, int row) {
        int col = Arrays.asList(fields).indexOf(field);
        if (col < 0) {
            fields = Arrays.copyOf(fields, fields.length + 1);
            col = fields.length - 1;
            fields[col] = field;
        }
        while (rows.size() <= row) {
            rows.add(new Object[0]);
        }
        Object[] values = rows.get(row);
        if (values.length <= col) {
            values = Arrays.copyOf(values, col + 1);
            rows.set(row, values);
        }
        values[col] = value;
    }

    public String[] getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
