// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** The terrain layers; every one draws {@link DefaultVertexFormat#BLOCK} vertices. */
public enum ChunkSectionLayer {
    SOLID("solid", "pipeline/solid_terrain"),
    CUTOUT("cutout", "pipeline/cutout_terrain"),
    TRANSLUCENT("translucent", "pipeline/translucent_terrain");

    private final String label;
    private final RenderPipeline pipeline;

    ChunkSectionLayer(String label, String pipeline) {
        this.label = label;
        this.pipeline = new RenderPipeline(Identifier.withDefaultNamespace(pipeline), DefaultVertexFormat.BLOCK);
    }

    public String label() {
        return label;
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public VertexFormat vertexFormat() {
        return pipeline.getVertexFormatBinding(0);
    }
}
