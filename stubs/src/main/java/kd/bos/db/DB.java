// Stand-in for the Kingdee Cosmic platform class of this name: new ids from the stand-in's id sequence.
package kd.bos.db;

import kd.bos.standin.Store;

public class DB {
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
