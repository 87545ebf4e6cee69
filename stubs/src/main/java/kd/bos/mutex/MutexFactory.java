// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.mutex;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.standin.Session;

/** Locks held in memory by entity and record: a lock of the same user may be taken again (re-entrant per user). */
public class MutexFactory {
    private static final Map<String, Long> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            @Override
            public boolean require(String dataObjId, String appId, String entityKey, String groupId, boolean isStrict) {
                long user = RequestContext.get().getCurrUserId();
                Long holder = LOCKS.putIfAbsent(entityKey + "/" + dataObjId, user);
                boolean ok = holder == null || holder == user;
                if (ok) {
                    Session.print("  locked " + entityKey + " " + dataObjId);
                }
                return ok;
            }

            @Override
            public boolean release(String dataObjId, String entityKey, String groupId) {
                boolean released = LOCKS.remove(entityKey + "/" + dataObjId) != null;
                if (released) {
                    Session.print("  unlocked " + entityKey + " " + dataObjId);
                }
                return released;
            }

            @Override
            public Map<String, String> getLockInfo(String dataObjId, String appId, String entityKey) {
                Map<String, String> info = new HashMap<>();
                Long holder = LOCKS.get(entityKey + "/" + dataObjId);
                if (holder != null) {
                    info.put("userid", String.valueOf(holder));
                }
                return info;
            }

            @Override
            public void close() {
            }
        };
    }

    /** Another user holds the lock (for tries of a conflict). */
    public static void lockAs(String entityKey, String dataObjId, long userId) {
        LOCKS.put(entityKey + "/" + dataObjId, userId);
    }

    public static void reset() {
        LOCKS.clear();
    }
}
