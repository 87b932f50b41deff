// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    public static final TagType<FloatTag> TYPE = new TagType<>(TAG_FLOAT, "FLOAT");

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override public byte getId() { return TAG_FLOAT; }
    @Override public TagType<FloatTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
    @Override public FloatTag copy() { return this; }
    @Override public Number box() { return value; }
}
