// Stand-in for the Kingdee Cosmic platform class of this name: a named lock, held in this JVM's memory.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock {
    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final String key;
    private boolean mine;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock() {
        mine = HELD.add(key);
        return mine;
    }

    public void unlock() {
        if (mine) {
            HELD.remove(key);
            mine = false;
        }
    }
}
