// Stand-in for the Kingdee Cosmic platform class of this name: a bean as a map whose keys are its property names with
// the first letter in upper case (as the platform's serializer writes them); lists and beans inside likewise.
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class DcJsonSerializer {
    public DcJsonSerializer(ListDcxmlBinder binder) {
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object bean, Object option) {
        return (Map<String, Object>) upper(JSON.toJSON(bean));
    }

    private static Object upper(Object v) {
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> m.put(Character.toUpperCase(k.toString().charAt(0)) + k.toString().substring(1), upper(x)));
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(upper(x));
            }
            return l;
        }
        return v;
    }
}
