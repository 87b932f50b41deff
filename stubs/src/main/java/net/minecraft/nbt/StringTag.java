// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static final TagType<StringTag> TYPE = new TagType<>(TAG_STRING, "STRING");

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }

    @Override public byte getId() { return TAG_STRING; }
    @Override public TagType<StringTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) throws IOException { out.writeUTF(value); }
    @Override public StringTag copy() { return this; }
}
