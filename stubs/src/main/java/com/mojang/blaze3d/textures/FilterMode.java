// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
