// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    public static final TagType<IntArrayTag> TYPE = new TagType<>(TAG_INT_ARRAY, "INT[]");
    private final int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public TagType<IntArrayTag> getType() { return TYPE; }
    @Override public IntArrayTag copy() { return new IntArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int value : data) {
            out.writeInt(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IntArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Prints like "[1, 2]", unlike the game, which prints the SNBT form "[I;1,2]".
     */
    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
