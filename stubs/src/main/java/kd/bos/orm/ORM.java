// Stand-in for the Kingdee Cosmic platform class of this name: queries whole objects (with their entries) and saves them.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(Store.typeOf(entity));
        rows.addAll(Query.objects(entity, filters, null));
        return rows;
    }

    public void update(DynamicObject[] objs) {
        Store.save(objs);
    }
}
