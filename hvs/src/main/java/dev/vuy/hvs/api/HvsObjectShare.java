/*
 * Keeps shared objects in one static concurrent map keyed by string, so any thread can store, read
 * or drop entries without extra locking.
 */
package dev.vuy.hvs.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide key/value registry for objects shared with other mods.
 */
public final class HvsObjectShare {
    private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

    private HvsObjectShare() {
    }

    public static Object get(String key) {
        return VALUES.get(key);
    }

    /**
     * A null key or value throws NullPointerException, and putting under an existing key replaces
     * its earlier value.
     */
    public static void put(String key, Object value) {
        VALUES.put(key, value);
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }
}
