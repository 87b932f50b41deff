// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

/** A placeholder encoder: passes record nothing and buffer writes only check their bounds. */
public final class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Integer> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass();
    }

    public RenderPass createRenderPass(RenderPassDescriptor descriptor) {
        return new RenderPass();
    }

    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer source) {
        if (slice.buffer().isClosed()) {
            throw new IllegalStateException("Buffer already closed");
        }
        if (source.remaining() > slice.length()) {
            throw new IllegalArgumentException("Write of " + source.remaining() + " bytes into a slice of " + slice.length());
        }
    }
}
