// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/** Objects to JSON and back (fastjson does the work). */
public class SerializationUtils {
    public static String toJsonString(Object o) {
        return JSON.toJSONString(o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null ? null : (T) JSON.parseObject(json, type);
    }
}
