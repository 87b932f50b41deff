// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/**
 * Each with-method returns a copy with one field replaced; create leaves attachments and area
 * null.
 */
public record RenderPassDescriptor(Supplier<String> label, GpuTextureView colorAttachment,
        GpuTextureView depthAttachment, RenderPass.RenderArea renderArea) {
    public static RenderPassDescriptor create(Supplier<String> label) {
        return new RenderPassDescriptor(label, null, null, null);
    }

    public RenderPassDescriptor withColorAttachment(GpuTextureView color) {
        return new RenderPassDescriptor(label, color, depthAttachment, renderArea);
    }

    public RenderPassDescriptor withDepthAttachment(GpuTextureView depth) {
        return new RenderPassDescriptor(label, colorAttachment, depth, renderArea);
    }

    public RenderPassDescriptor withRenderArea(RenderPass.RenderArea area) {
        return new RenderPassDescriptor(label, colorAttachment, depthAttachment, area);
    }
}
