/*
 * Holds solid, cutout and translucent render types built on the matching chunk section layer
 * pipelines, with the lightmap and the block atlas bound as Sampler0. They are rebuilt lazily
 * whenever SurfaceMaterialResolver reports a different generation. Callers should therefore fetch
 * them through the accessors each time rather than keep them. All access is asserted to run on the
 * render thread.
 */
package dev.vuy.hvs.client.render;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class SurfaceRenderTypes {
    /**
     * -1 forces a build on first use, and the null check on solid covers that too.
     */
    private static int generation = -1;
    private static RenderType solid;
    private static RenderType cutout;
    private static RenderType translucent;

    private SurfaceRenderTypes() {
    }

    public static RenderType solid() {
        ensureCurrent();
        return solid;
    }

    public static RenderType cutout() {
        ensureCurrent();
        return cutout;
    }

    public static RenderType translucent() {
        ensureCurrent();
        return translucent;
    }

    private static void ensureCurrent() {
        // The static fields are not synchronised, so this assertion limits access to the render
        // thread.
        RenderSystem.assertOnRenderThread();
        int current = SurfaceMaterialResolver.generation();
        if (generation == current && solid != null) {
            return;
        }
        // All three types are rebuilt together against the current atlas, then the generation is
        // recorded.
        Identifier atlas = SurfaceMaterialResolver.blockAtlasLocation();
        solid = create("hvs_surface_solid", ChunkSectionLayer.SOLID, atlas);
        cutout = create("hvs_surface_cutout", ChunkSectionLayer.CUTOUT, atlas);
        translucent = create("hvs_surface_translucent", ChunkSectionLayer.TRANSLUCENT, atlas);
        generation = current;
    }

    private static RenderType create(String name, ChunkSectionLayer layer, Identifier atlas) {
        RenderSetup setup = RenderSetup.builder(layer.pipeline())
                .useLightmap()
                .withTexture("Sampler0", atlas)
                .createRenderSetup();
        return RenderType.create(name, setup);
    }
}
