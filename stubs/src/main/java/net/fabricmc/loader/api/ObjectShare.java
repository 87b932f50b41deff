// Stand-in for Fabric Loader's class of this name: only the members this mod calls, plus setters for the stand-in host.
package net.fabricmc.loader.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Objects that mods in one process share by "modid:name" key. */
public class ObjectShare {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /** The value, or null when none is shared under the key. */
    public Object get(String key) {
        return values.get(key);
    }

    /** Shares the value; returns the previous one or null. */
    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    public Object remove(String key) {
        return values.remove(key);
    }
}
