// Stand-in for Fabric API's type of this name: only the members this mod calls.
package net.fabricmc.fabric.api.resource.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

/** The reload listeners of one pack type; the host runs them all with {@link #reload()}. */
public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new LinkedHashMap<>();
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {
    }

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, key -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalStateException("Reload listener " + id + " is already registered");
        }
    }

    public synchronized void reload() {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState();
        for (PreparableReloadListener listener : listeners.values()) {
            listener.reload(state);
        }
    }
}
