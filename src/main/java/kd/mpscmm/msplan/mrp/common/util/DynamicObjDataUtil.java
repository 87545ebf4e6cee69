/*
 * Reads field values from a data model (header or entry row) or from a record without throwing on
 * a type mismatch. Each typed getter reads the raw value and returns it only when it already has
 * the expected type, and otherwise returns null, so callers test for null instead of catching cast
 * errors. The String getters use toString, so any non-null value yields text. getDynamicObjectPK
 * maps a missing key to 0 instead of null.
 */
package kd.mpscmm.msplan.mrp.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 取值帮助类：类型不符或为空时返回 null，不抛异常
 */
public class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        // A field that holds something other than a loaded record yields null rather than a cast
        // error.
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        // Unlike the typed getters, any non-null value becomes text; for example, a BigDecimal
        // 12.50 gives "12.50".
        return value == null ? null : value.toString();
    }

    public static Date getDataModelDateData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof Date ? (Date) value : null;
    }

    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof BigDecimal ? (BigDecimal) value : null;
    }

    public static String getDynamicObjectStringData(DynamicObject object, String key) {
        // A null record or a property its type lacks both give null instead of an exception.
        if (object == null || !object.containsProperty(key)) {
            return null;
        }
        return object.getString(key);
    }

    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public static String getDataModelStringData(IDataModel model, String key, int row) {
        Object value = model.getValue(key, row);
        return value == null ? null : value.toString();
    }

    /**
     * Unlike the model getters, this reads from a record and first guards against a null record.
     */
    public static DynamicObject getDynamicObjectDynamicObjectData(DynamicObject object, String key) {
        if (object == null) {
            return null;
        }
        Object value = object.get(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * 主键，为空时返回0
     */
    public static Long getDynamicObjectPK(DynamicObject object) {
        Object pk = object == null ? null : object.getPkValue();
        // A null record, a null key or empty key text all give 0. Otherwise the key is parsed from
        // its text, for example 1001L gives 1001, and key text that is not numeric makes
        // Long.valueOf throw.
        if (pk == null || pk.toString().isEmpty()) {
            return 0L;
        }
        return Long.valueOf(pk.toString());
    }
}
