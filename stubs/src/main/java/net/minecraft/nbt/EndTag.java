// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final TagType<EndTag> TYPE = new TagType<>(TAG_END, "END");
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }

    @Override public byte getId() { return TAG_END; }
    @Override public TagType<EndTag> getType() { return TYPE; }
    @Override public void write(DataOutput out) { }
    @Override public EndTag copy() { return this; }
}
