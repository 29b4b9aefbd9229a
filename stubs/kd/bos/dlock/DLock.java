// Stand-in for the platform's distributed lock: locks held in memory for one run of the launcher, by key.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

import kd.bos.host.Out;

public class DLock implements AutoCloseable {
    private static final Map<String, String> HELD = new HashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** The holder of a held lock, or null when the key is free. */
    public static String getLockInfo(String key) {
        return HELD.get(key);
    }

    public static void forceUnlock(String key) {
        if (HELD.remove(key) != null) {
            Out.print("unlock " + key);
        }
    }

    /** Stand-in only: frees every lock when a new run starts. */
    public static void clearAll() {
        HELD.clear();
    }

    public void lock() {
        HELD.put(key, "locked");
        Out.print("lock " + key);
    }

    public void unlock() {
        forceUnlock(key);
    }

    @Override
    public void close() {
        unlock();
    }
}
