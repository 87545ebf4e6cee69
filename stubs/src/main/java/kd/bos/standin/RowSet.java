// Stand-in host: the in-memory DataSet and its rows.
package kd.bos.standin;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class RowSet implements DataSet {
    final List<Map<String, Object>> rows;
    private int pos;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public Row next() {
        return new MapRow(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    static class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            if (values.containsKey(field)) {
                return values.get(field);
            }
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(field)) {
                    return e.getValue();
                }
            }
            throw new IllegalArgumentException("Field " + field + " is not in the row " + values.keySet());
        }

        @Override
        public Long getLong(int index) {
            return getLong(new java.util.ArrayList<>(values.keySet()).get(index));
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }

    }
}
