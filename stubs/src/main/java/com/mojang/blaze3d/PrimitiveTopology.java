// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES(2),
    TRIANGLES(3),
    QUADS(4);

    public final int primitiveLength;

    PrimitiveTopology(int primitiveLength) {
        this.primitiveLength = primitiveLength;
    }

    /** Indices drawn for this many vertices: a quad is drawn as two triangles. */
    public int indexCount(int vertices) {
        return this == QUADS ? vertices / 4 * 6 : vertices;
    }
}
