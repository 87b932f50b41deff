// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;

/** A render type ready to draw with placeholder textures and uniforms. */
public record PreparedRenderType(RenderPipeline pipeline, GpuBufferSlice dynamicTransforms, List<Texture> textures,
        ScissorState scissorState, OutputTarget outputTarget) {
    static PreparedRenderType of(RenderSetup setup) {
        List<Texture> textures = new ArrayList<>();
        // Only the sampler names of the setup are read. Each name gets a fresh 16x16 placeholder
        // view with nearest filtering, and the texture identifiers are ignored, unlike the game,
        // which binds the texture each identifier names.
        for (String sampler : setup.textures().keySet()) {
            textures.add(new Texture(sampler, GpuTextureView.placeholder(16, 16), new GpuSampler(FilterMode.NEAREST)));
        }
        return new PreparedRenderType(setup.pipeline(), new GpuBuffer(GpuBuffer.USAGE_UNIFORM, 256L).slice(),
                List.copyOf(textures), new ScissorState(false, 0, 0, 0, 0),
                new OutputTarget(ChunkSectionLayerGroup.OPAQUE.outputTarget()));
    }

    public record Texture(String name, GpuTextureView textureView, GpuSampler sampler) {
    }

    public record ScissorState(boolean enabled, int x, int y, int width, int height) {
    }

    public record OutputTarget(RenderTarget getRenderTarget) {
    }
}
