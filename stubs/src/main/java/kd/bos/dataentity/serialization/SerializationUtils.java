// Stand-in for the Kingdee Cosmic platform class of this name: Java serialisation in Base64 text, and JSON.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    /** JSON of a bean, list or map (fastjson). */
    public static String toJsonString(Object o) {
        return com.alibaba.fastjson.JSON.toJSONString(o);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return com.alibaba.fastjson.JSON.parseObject(json, type);
    }

    public static String serializeToBase64(Object o) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buf)) {
            out.writeObject(o);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(buf.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String s) {
        if (s == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A JSON array as a list of the type (a raw list, as callers assign it to lists of parameterised types). */
    @SuppressWarnings("rawtypes")
    public static List fromJsonStringToList(String json, Class<?> type) {
        return JSON.parseArray(json, type);
    }
}
