package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 取数工具：为空时不抛异常
 */
public class DynamicObjDataUtil {

    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject obj, String key) {
        if (obj == null) {
            return null;
        }
        Object value = obj.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    public static String getDataModelStringData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value == null ? null : value.toString();
    }

    public static Long getDynamicObjectPK(DynamicObject obj) {
        Object pk = obj == null ? null : obj.getPkValue();
        if (pk == null || pk.toString().isEmpty()) {
            return 0L;
        }
        return Long.valueOf(pk.toString());
    }
}
