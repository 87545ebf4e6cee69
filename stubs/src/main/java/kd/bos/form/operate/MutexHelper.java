// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.form.operate;

import kd.bos.mutex.DataMutex;
import kd.bos.mutex.MutexFactory;

/** Locks a record for an operation (network control); the lock is the stand-in's in-memory data mutex. */
public class MutexHelper {
    public static boolean require(String entityKey, Object pk, String operationKey, StringBuilder errorInfo) {
        DataMutex mutex = MutexFactory.createDataMutex();
        {
            boolean ok = mutex.require(String.valueOf(pk), "", entityKey, operationKey, true);
            if (!ok) {
                errorInfo.append("locked by ").append(mutex.getLockInfo(String.valueOf(pk), "", entityKey).get("userid"));
            }
            return ok;
        }
    }

    public static void release(String entityKey, String operationKey, String pk) {
        DataMutex mutex = MutexFactory.createDataMutex();
        {
            mutex.release(pk, entityKey, operationKey);
        }
    }
}
