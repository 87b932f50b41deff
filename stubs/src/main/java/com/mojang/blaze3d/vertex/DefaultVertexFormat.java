// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public final class DefaultVertexFormat {
    /** Terrain vertices: position (3 floats), colour (4 bytes), texture UV (2 floats), light UV (2 shorts), normal (3 bytes + pad). */
    public static final VertexFormat BLOCK = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV2, VertexFormatElement.NORMAL));

    private DefaultVertexFormat() {
    }
}
