// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Runs one reload of this listener. */
    void reload(SharedState state);

    /** What the listeners of one reload share. */
    final class SharedState {
    }
}
