// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    public static final TagType<ByteArrayTag> TYPE = new TagType<>(TAG_BYTE_ARRAY, "BYTE[]");
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    public int size() {
        return data.length;
    }

    @Override public byte getId() { return TAG_BYTE_ARRAY; }
    @Override public TagType<ByteArrayTag> getType() { return TYPE; }
    @Override public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte value : data) {
            out.writeByte(value);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    /**
     * Prints like "[1, 2]", unlike the game, which prints the SNBT form "[B;1B,2B]".
     */
    @Override
    public String toString() {
        return Arrays.toString(data);
    }
}
