// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BooleanProp;
import kd.bos.servicehelper.QueryServiceHelper;

/** A form's bill parameters: the record of its parameter form "<formId>_param" when one ships, else none set. */
public class SystemParamServiceHelper {
    public static Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        Map<String, Object> map = new HashMap<>();
        if (SystemParamServiceHelper.class.getResource("/metadata/" + formId + "_param.json") != null) {
            DynamicObject o = QueryServiceHelper.queryOne(formId + "_param", "*", null);
            if (o != null) {
                o.getDataEntityType().getProperties().forEach(p -> map.put(p.getName(),
                        p instanceof BooleanProp ? o.getBoolean(p.getName()) : o.get(p.getName())));
            }
        }
        return map;
    }
}
