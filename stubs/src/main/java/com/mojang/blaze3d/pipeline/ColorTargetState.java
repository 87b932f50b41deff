// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;

public record ColorTargetState(GpuFormat format) {
}
