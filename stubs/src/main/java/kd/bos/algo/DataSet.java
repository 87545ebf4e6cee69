// Stand-in for the Kingdee Cosmic platform interface of this name: rows held in memory, valid after the source is closed.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();

    RowMeta getRowMeta();

    DataSet copy();

    JoinDataSet join(DataSet other, JoinType type);

    JoinDataSet leftJoin(DataSet other);

    /** Keeps the rows where "field = param" (a param of the map, or null for IS NULL). */
    DataSet filter(String expression, Map<String, Object> params);

    DataSet filter(String expression);

    /** Adds a column: a quoted literal or another column's value. */
    DataSet addField(String expression, String alias);

    DataSet union(DataSet other);
}
