// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

/** A placeholder device: buffers and textures that only know their sizes. */
public final class GpuDevice {
    public CommandEncoder createCommandEncoder() {
        return new CommandEncoder();
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
        return new GpuBuffer(usage, size);
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depth, int mipLevels) {
        return new GpuTexture(format, width, height);
    }

    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }
}
