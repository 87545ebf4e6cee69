// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    /** Decodes JSON text into a Map, a List, an Object[] or a bean. */
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        try {
            if (type == Object[].class) {
                return (T) JSON.parseArray(json).toArray();
            }
            return JSON.parseObject(json, type);
        } catch (RuntimeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public static String toString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
