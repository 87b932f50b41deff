// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d;

public enum GpuFormat {
    RGBA8_UNORM,
    DEPTH32_FLOAT
}
