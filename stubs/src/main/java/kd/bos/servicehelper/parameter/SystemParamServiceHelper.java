// Stand-in for the Kingdee Cosmic platform class of this name: an application's parameters are the records of
// the entity "sys_appparam" (app, org, key, value); an org without its own value takes the value of org 0.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    /** A bill's parameters: the records of "sys_appparam" whose app is the form (org 0). */
    public static Map<String, Object> loadBillParameterObjectFromCache(String formId) {
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("sys_appparam", "org, key, value", new QFilter[]{new QFilter("app", "=", formId)}, "org")) {
            if (row.getLong("org") == 0L) {
                values.put(row.getString("key"), row.getString("value"));
            }
        }
        return values;
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        QFilter app = new QFilter("app", "=", param.getAppId());
        for (DynamicObject row : QueryServiceHelper.query("sys_appparam", "org, key, value", new QFilter[]{app}, "org")) {
            if (row.getLong("org") == 0L || row.getLong("org") == (param.getOrgId() == null ? 0L : param.getOrgId())) {
                values.put(row.getString("key"), row.getString("value"));
            }
        }
        return values;
    }
}
