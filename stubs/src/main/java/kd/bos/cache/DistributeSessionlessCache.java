// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A shared cache region: plain keys and hashes (key → field → value), kept in memory. */
public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, String field) {
        Object h = values.get(key);
        return h instanceof Map ? (T) ((Map<String, Object>) h).get(field) : null;
    }

    @SuppressWarnings("unchecked")
    public void put(String key, String field, Object value) {
        ((Map<String, Object>) values.computeIfAbsent(key, k -> new ConcurrentHashMap<String, Object>())).put(field, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void clear() {
        values.clear();
    }
}
