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

    /** Sets a field of a row (rows and fields are added as needed). */
    public void set(String field, Object value, int rowIndex) {
        int f = fields.indexOf(field);
        if (f < 0) {
            fields.add(field);
            f = fields.size() - 1;
        }
        while (rows.size() <= rowIndex) {
            rows.add(new Object[0]);
        }
        if (rows.get(rowIndex).length <= f) {
            rows.set(rowIndex, Arrays.copyOf(rows.get(rowIndex), fields.size()));
        }
        rows.get(rowIndex)[f] = value;
    }

    /** A field, with its values for the first rows. */
    public void addField(String field, Object... values) {
        fields.add(field);
        for (int i = 0; i < values.length; i++) {
            set(field, values[i], i);
        }
    }

    public String[] getFields() {
        return fields.toArray(new String[0]);
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
