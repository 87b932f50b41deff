// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

/** A placeholder pipeline: its name, its vertex format and its colour target. */
public final class RenderPipeline {
    private final Identifier location;
    private final VertexFormat vertexFormat;
    private final ColorTargetState colorTargetState = new ColorTargetState(GpuFormat.RGBA8_UNORM);

    public RenderPipeline(Identifier location, VertexFormat vertexFormat) {
        this.location = location;
        this.vertexFormat = vertexFormat;
    }

    public Identifier getLocation() {
        return location;
    }

    public VertexFormat getVertexFormatBinding(int binding) {
        return vertexFormat;
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    @Override
    public String toString() {
        return location.toString();
    }
}
