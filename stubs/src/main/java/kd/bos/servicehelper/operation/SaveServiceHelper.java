// Stand-in for the Kingdee Cosmic platform class of this name: writes objects to the stand-in's database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }

    /** The stand-in caches no records: nothing to clear. */
    public static void clearDataEntityCache(String entityName) {
    }

    public static Object[] save(DynamicObject[] objs) {
        Store.save(objs);
        return objs;
    }

    /** Saves the objects, giving new ones their ids in place. */
    public static Object[] save(DynamicObject[] objs, OperateOption option) {
        return save(objs);
    }

    public static void update(DynamicObject[] objs, OperateOption option) {
        Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }
}
