// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS;

    /** Indices drawn for this many vertices: a quad is drawn as two triangles. */
    public int indexCount(int vertices) {
        return vertices / 4 * 6;
    }
}
