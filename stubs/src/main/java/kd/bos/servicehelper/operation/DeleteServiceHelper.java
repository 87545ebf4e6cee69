// Stand-in for the Kingdee Cosmic platform class of this name: deletes the objects that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    /** Deletes records of an entity, or rows of an entry (the type of the entry's rows), by primary key. */
    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            if (pk == null) {
                continue;
            }
            if (type instanceof MainEntityType) {
                Store.delete((MainEntityType) type, pk);
            } else {
                Store.deleteRow((EntityType) type, pk);
            }
        }
    }

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.objects(entityName, filters, null)) {
            Store.delete((MainEntityType) o.getDataEntityType(), o.getPkValue());
            n++;
        }
        return n;
    }
}
