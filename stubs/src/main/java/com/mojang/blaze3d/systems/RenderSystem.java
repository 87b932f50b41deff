// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.client.renderer.DynamicUniforms;

import org.joml.Matrix4fStack;

/** A placeholder render system: one placeholder device, no thread checks. */
public final class RenderSystem {
    public static GpuTextureView outputColorTextureOverride;
    public static GpuTextureView outputDepthTextureOverride;
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final AutoStorageIndexBuffer QUAD_INDICES = new AutoStorageIndexBuffer(PrimitiveTopology.QUADS);

    private RenderSystem() {
    }

    /**
     * This is empty in this stub, unlike the game's, which fails when called off the render
     * thread.
     */
    public static void assertOnRenderThread() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static String getBackendDescription() {
        return "placeholder";
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        // Only QUADS reuses one shared buffer here, and any other topology gets a new one on each
        // call, while the game hands out shared buffers.
        return topology == PrimitiveTopology.QUADS ? QUAD_INDICES : new AutoStorageIndexBuffer(topology);
    }

    /** A shared index buffer that grows to the largest index count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private IndexType type = IndexType.SHORT;

        AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            if (buffer == null || buffer.size() < (long) indexCount * type.bytes) {
                type = indexCount > 65535 ? IndexType.INT : IndexType.SHORT;
                buffer = new GpuBuffer(GpuBuffer.USAGE_INDEX, (long) indexCount * type.bytes);
            }
            return buffer;
        }

        public IndexType type() {
            return type;
        }
    }
}
