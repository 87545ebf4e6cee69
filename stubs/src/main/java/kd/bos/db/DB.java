// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.standin.RowSet;
import kd.bos.standin.Store;

/** Raw SQL on the stand-in's H2 database. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return new RowSet(Store.rows(sql, params));
    }
}
