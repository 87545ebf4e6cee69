// Stand-in for the Kingdee Cosmic platform interface of this name: one row of a DataSet.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Long getLong(String field);

    Long getLong(int index);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }
}
