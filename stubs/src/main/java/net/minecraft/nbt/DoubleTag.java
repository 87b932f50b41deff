// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record DoubleTag(double value) implements NumericTag {
    public static final TagType<DoubleTag> TYPE = new TagType<>(TAG_DOUBLE, "DOUBLE");

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public TagType<DoubleTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeDouble(value); }
    @Override public DoubleTag copy() { return this; }
    @Override public Number box() { return value; }
}
