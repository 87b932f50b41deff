// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client;

public final class Options {
    public int renderDistance = 12;

    public int getEffectiveRenderDistance() {
        return renderDistance;
    }
}
