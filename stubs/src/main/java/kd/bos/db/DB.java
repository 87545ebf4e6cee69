// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.RowSet;
import kd.bos.standin.Store;

/** Raw SQL on the stand-in's one database. The platform's T_META_ENTITYDESIGN (entity number, design parent) is a
 *  view of the bos_entityobject records. */
public class DB {
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        platformTables();
        return new RowSet(Store.rows(sql));
    }

    private static void platformTables() {
        Store.ensure(EntityMetadataCache.getDataEntityType("bos_entityobject"));
        Store.update("CREATE VIEW IF NOT EXISTS T_META_ENTITYDESIGN AS SELECT fid AS fnumber, fparentid FROM t_meta_entityobject");
    }
}
