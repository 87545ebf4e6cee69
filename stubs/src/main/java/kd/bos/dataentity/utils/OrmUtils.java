// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** The data type of a bean class (named by the class). */
    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new DynamicObjectType(type.getSimpleName());
    }
}
