// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final TagType<ByteTag> TYPE = new TagType<>(TAG_BYTE, "BYTE");

    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override public byte getId() { return TAG_BYTE; }
    @Override public TagType<ByteTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeByte(value); }
    @Override public ByteTag copy() { return this; }
    @Override public Number box() { return value; }
}
