// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

/** Placeholder per-draw uniforms: each written block gets a slice of a fresh placeholder buffer. */
public final class DynamicUniforms {
    public GpuBufferSlice[] writeChunkSections(ChunkSectionInfo... sections) {
        GpuBufferSlice[] slices = new GpuBufferSlice[sections.length];
        for (int i = 0; i < sections.length; i++) {
            slices[i] = new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 256L).slice();
        }
        return slices;
    }

    public record ChunkSectionInfo(Matrix4f modelView, int x, int y, int z, float visibility, int textureAtlasWidth,
            int textureAtlasHeight) {
    }
}
