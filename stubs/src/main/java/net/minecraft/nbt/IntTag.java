// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    public static final TagType<IntTag> TYPE = new TagType<>(TAG_INT, "INT");

    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override public byte getId() { return TAG_INT; }
    @Override public TagType<IntTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeInt(value); }
    @Override public IntTag copy() { return this; }
    @Override public Number box() { return value; }
}
