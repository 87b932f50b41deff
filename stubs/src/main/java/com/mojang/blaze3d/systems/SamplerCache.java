// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

public final class SamplerCache {
    private final GpuSampler nearest = new GpuSampler(FilterMode.NEAREST);
    private final GpuSampler linear = new GpuSampler(FilterMode.LINEAR);

    public GpuSampler getClampToEdge(FilterMode filter) {
        return filter == FilterMode.LINEAR ? linear : nearest;
    }
}
