// Stand-in for the Kingdee Cosmic platform class of this name: JSON text to Java objects (fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    @SuppressWarnings("unchecked")
    public static <T> T cast(String json, Class<T> type) throws IOException {
        if (type == Object[].class) {
            return (T) JSON.parseArray(json).toArray();
        }
        return JSON.parseObject(json, type);
    }
}
