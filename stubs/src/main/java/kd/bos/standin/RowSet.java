// Stand-in host: the in-memory DataSet and its rows (field names match ignoring case).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * An in-memory DataSet over a list of row maps, read through one cursor that is never reset, so
 * each RowSet can be walked only once; unlike the platform's DataSet, close releases nothing.
 */
public class RowSet implements DataSet {
    final List<Map<String, Object>> rows;
    private final List<String> fields = new ArrayList<>();
    private int pos;

    public RowSet(List<Map<String, Object>> rows) {
        this(rows, rows.isEmpty() ? new ArrayList<>() : new ArrayList<>(rows.get(0).keySet()));
    }

    public RowSet(List<Map<String, Object>> rows, List<String> fields) {
        this.rows = rows;
        this.fields.addAll(fields);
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

    @Override
    public RowMeta getRowMeta() {
        return () -> fields.toArray(new String[0]);
    }

    @Override
    public DataSet copy() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            copy.add(new LinkedHashMap<>(r));
        }
        return new RowSet(copy, fields);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, (RowSet) other, type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        // Only a single "field = value" test is understood here, with the right side read as null,
        // as a key of params, or else as literal text; the platform's filter accepts full
        // expressions with comparisons and and/or.
        String[] parts = expression.split("=", 2);
        String field = parts[0].trim();
        String param = parts[1].trim();
        Object value = "null".equalsIgnoreCase(param) ? null : params != null && params.containsKey(param) ? params.get(param) : param;
        List<Map<String, Object>> kept = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Object v = new MapRow(r).get(field);
            if (value == null ? v == null : v != null && Query.eq(v, value)) {
                kept.add(r);
            }
        }
        return new RowSet(kept, fields);
    }

    @Override
    public DataSet filter(String expression) {
        return filter(expression, null);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Map<String, Object> n = new LinkedHashMap<>(r);
            // The expression may only be a field name or a quoted literal, unlike the platform's
            // addField, which evaluates computed expressions.
            n.put(alias, expression.startsWith("'") ? expression.substring(1, expression.length() - 1) : new MapRow(r).get(expression));
            result.add(n);
        }
        List<String> f = new ArrayList<>(fields);
        f.add(alias);
        return new RowSet(result, f);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Map<String, Object>> all = new ArrayList<>(rows);
        all.addAll(((RowSet) other).rows);
        return new RowSet(all, fields);
    }

    static class Join implements JoinDataSet {
        private final RowSet left;
        private final RowSet right;
        private final JoinType type;
        private String leftField;
        private String rightField;
        private String[] leftFields;
        private String[] rightFields;

        Join(RowSet left, RowSet right, JoinType type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> l : left.rows) {
                Object key = new MapRow(l).get(leftField);
                boolean matched = false;
                for (Map<String, Object> r : right.rows) {
                    Object rk = new MapRow(r).get(rightField);
                    if (key != null && rk != null && Query.eq(key, rk)) {
                        result.add(row(l, r));
                        matched = true;
                    }
                }
                if (!matched && type == JoinType.LEFT) {
                    result.add(row(l, null));
                }
            }
            List<String> f = new ArrayList<>(List.of(leftFields));
            f.addAll(List.of(rightFields));
            return new RowSet(result, f);
        }

        private Map<String, Object> row(Map<String, Object> l, Map<String, Object> r) {
            Map<String, Object> n = new LinkedHashMap<>();
            for (String f : leftFields) {
                n.put(f, new MapRow(l).get(f));
            }
            for (String f : rightFields) {
                n.put(f, r == null ? null : new MapRow(r).get(f));
            }
            return n;
        }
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
