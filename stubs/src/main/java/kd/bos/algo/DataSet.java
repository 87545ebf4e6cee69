// Stand-in for the Kingdee Cosmic platform interface of this name: rows held in memory, valid after the source is closed.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    @Override
    void close();
}
