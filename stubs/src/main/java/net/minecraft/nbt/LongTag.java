// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record LongTag(long value) implements NumericTag {
    public static final TagType<LongTag> TYPE = new TagType<>(TAG_LONG, "LONG");

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override public byte getId() { return TAG_LONG; }
    @Override public TagType<LongTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeLong(value); }
    @Override public LongTag copy() { return this; }
    @Override public Number box() { return value; }
}
