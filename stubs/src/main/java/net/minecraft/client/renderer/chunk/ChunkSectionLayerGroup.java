// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderTarget;

public enum ChunkSectionLayerGroup {
    OPAQUE,
    TRANSLUCENT;

    private static final RenderTarget MAIN = new RenderTarget(854, 480, true);

    public RenderTarget outputTarget() {
        return MAIN;
    }
}
