// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

/** Writes objects straight to the database, without an operation. */
public class BusinessDataWriter {
    public static void update(IDataEntityType type, Object[] objs) {
        for (Object o : objs) {
            Store.save((DynamicObject) o);
        }
    }
}
