/*
 * A process-wide key-value map behind one lock. Every method is synchronized, so a put made on one
 * thread is seen by reads on another.
 */
package cn.sy233;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the SDK for the life of the process.
 */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();
    private final Map<String, Object> values = new HashMap<>();

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    public synchronized Object get(String key) {
        return values.get(key);
    }

    /**
     * A missing key and a key stored with a null value both yield defaultValue; for example
     * get("showDot", "false") returns "false" until something is put.
     */
    public synchronized Object get(String key, Object defaultValue) {
        Object value = values.get(key);
        return value == null ? defaultValue : value;
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    public synchronized void remove(String key) {
        values.remove(key);
    }

    public synchronized void clear() {
        values.clear();
    }
}
