// Stand-in for the Kingdee Cosmic platform class of this name: whole objects from the stand-in's database.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

/**
 * Every loader here reads whole objects through Query and ignores selectProperties, and the
 * FromCache variants read the store directly; the platform instead loads only the selected fields
 * and serves the FromCache calls from its cache.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Store.typeOf(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = pk == null ? null : Store.load((MainEntityType) Store.typeOf(entityName), pk);
        if (o == null) {
            throw new KDBizException("数据不存在或已被删除：" + entityName + " " + pk);
        }
        return o;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.objects(entityName, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.objects(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Query.objects(entityName, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.IDataEntityType type) {
        return Query.objects(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}, null).toArray(new DynamicObject[0]);
    }

    /** The records that pass the filters, keyed by their pk (a Long, or the String of a string-pk entity). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        return loadFromCache(entityName, "id", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entityName, selectProperties, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, Store.typeOf(entityName))) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }
}
