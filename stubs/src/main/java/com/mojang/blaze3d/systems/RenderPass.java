// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;

/** A placeholder render pass: it accepts the calls and counts the draws. */
public final class RenderPass implements AutoCloseable {
    private int draws;

    /**
     * Every setter and bind below is empty in this stub, so nothing reaches a GPU; the draw calls
     * only add to the counter that draws() returns.
     */
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBufferSlice value) {
    }

    public void setUniform(String name, GpuBuffer value) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
    }

    public void enableScissor(int x, int y, int width, int height) {
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        draws++;
    }

    public void multiDrawIndexed(PointerBuffer firstIndexOffsets, IntBuffer indexCounts, IntBuffer baseVertices, int drawCount) {
        draws += drawCount;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
    }

    public record RenderArea(int x, int y, int width, int height) {
    }
}
