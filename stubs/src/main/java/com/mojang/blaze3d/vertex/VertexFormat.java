// Stand-in for the game's class of this name: only the members this mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

/** An ordered list of vertex elements; offsets follow one another with no gaps. */
public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int offset = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = offset;
            offset += elements.get(i).byteSize();
        }
        this.vertexSize = offset;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    /** Byte offset of the element in a vertex, or -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) {
        int index = elements.indexOf(element);
        return index < 0 ? -1 : offsets[index];
    }
}
