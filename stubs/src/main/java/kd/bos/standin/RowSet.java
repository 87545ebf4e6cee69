// Stand-in host: the in-memory DataSet and its rows.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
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
    public DataSet copy() {
        return new RowSet(new ArrayList<>(rows.subList(pos, rows.size())));
    }

    @Override
    public boolean isEmpty() {
        return pos >= rows.size();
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
        public Object get(int index) {
            return new ArrayList<>(values.values()).get(index);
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

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
        }

        @Override
        public Boolean getBoolean(String field) {
            Object v = get(field);
            return v == null ? null : v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }

        @Override
        public Date getDate(String field) {
            return (Date) get(field);
        }
    }
}
