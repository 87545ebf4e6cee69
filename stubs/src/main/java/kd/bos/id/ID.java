// Stand-in for the Kingdee Cosmic platform class of this name: new long ids.
package kd.bos.id;

import kd.bos.standin.Store;

public class ID {
    public static long genLongId() {
        return Store.genId();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.genId();
        }
        return ids;
    }
}
