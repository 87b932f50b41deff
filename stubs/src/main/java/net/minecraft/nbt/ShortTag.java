// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    public static final TagType<ShortTag> TYPE = new TagType<>(TAG_SHORT, "SHORT");

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override public byte getId() { return TAG_SHORT; }
    @Override public TagType<ShortTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeShort(value); }
    @Override public ShortTag copy() { return this; }
    @Override public Number box() { return value; }
}
