// Stand-in for Fabric API's type of this name: only the members this mod calls.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Prepares a value, then applies it; here both run at once on the reloading thread. The mod's only listener is an
 * anonymous {@code new SimpleReloadListener<>()} with {@code Void}: the bound makes the diamond infer Void.
 */
public abstract class SimpleReloadListener<T extends Void> implements PreparableReloadListener {
    protected abstract T prepare(PreparableReloadListener.SharedState store);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState store);

    @Override
    public final void reload(PreparableReloadListener.SharedState store) {
        apply(prepare(store), store);
    }
}
