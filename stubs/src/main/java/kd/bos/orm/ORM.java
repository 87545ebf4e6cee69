// Stand-in for the Kingdee Cosmic platform class of this name: new data objects (of an entity, or of an entry as
// "entity.entry"), queries of whole objects (with their entries) or data sets on the stand-in's database, and saving.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String name) {
        String[] parts = name.split("\\.");
        if (parts.length == 1) {
            return new DynamicObject(Store.typeOf(name));
        }
        DynamicCollectionProperty entry = (DynamicCollectionProperty) Store.typeOf(parts[0]).getProperty(parts[1]);
        return new DynamicObject(entry.getItemType());
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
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
