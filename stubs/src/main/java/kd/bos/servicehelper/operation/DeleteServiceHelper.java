// Stand-in for the Kingdee Cosmic platform class of this name: deletes the objects that pass the filters.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject o : Query.objects(entityName, filters, null)) {
            Store.delete((MainEntityType) o.getDataEntityType(), o.getPkValue());
            n++;
        }
        return n;
    }
}
