// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
    public static String encodeToString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static Object decodeFromString(String json, Class<?> type) {
        return json == null ? null : JSON.parseObject(json, type);
    }
}
