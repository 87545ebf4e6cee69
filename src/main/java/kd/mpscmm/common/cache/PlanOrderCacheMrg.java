/*
 * Keeps a static, thread-safe map from a value type to a map of key-to-value strings, and lets
 * callers drop one key under a type. getType4PlanOrderDropStatus supplies the type name used for
 * plan-order drop status.
 */
package kd.mpscmm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 计划订单缓存：按类型记录计划订单的值（如投放中的投放状态）
 */
public class PlanOrderCacheMrg {

    private static final String TYPE_DROPSTATUS = "planorder_dropstatus";

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private PlanOrderCacheMrg() {
    }

    public static String getType4PlanOrderDropStatus() {
        return TYPE_DROPSTATUS;
    }

    /**
     * If the type has no map yet, nothing happens, and removing an absent key is harmless too.
     */
    public static void clearCache(String type, String key) {
        Map<String, String> values = CACHE.get(type);
        if (values != null) {
            values.remove(key);
        }
    }
}
