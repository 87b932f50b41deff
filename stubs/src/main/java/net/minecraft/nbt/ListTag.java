// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tags. Elements of mixed types are written as compounds that hold each element under
 * the empty name, and such compounds are unwrapped again on reading.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    /**
     * Printing is inherited from AbstractList, giving text such as "[IntTag[value=1],
     * IntTag[value=2]]", unlike the game, which prints SNBT such as "[1,2]".
     */
    public static final TagType<ListTag> TYPE = new TagType<>(TAG_LIST, "LIST");
    private final List<Tag> list = new ArrayList<>();

    @Override public byte getId() { return TAG_LIST; }
    @Override public TagType<ListTag> getType() { return TYPE; }
    @Override public Tag get(int index) { return list.get(index); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int index, Tag tag) { return list.set(index, tag); }
    @Override public void add(int index, Tag tag) { list.add(index, tag); }
    @Override public Tag remove(int index) { return list.remove(index); }

    private byte elementType() {
        byte type = list.isEmpty() ? TAG_END : list.get(0).getId();
        for (Tag tag : list) {
            if (tag.getId() != type) {
                return -1;
            }
        }
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        out.writeByte(type < 0 ? TAG_COMPOUND : type);
        out.writeInt(list.size());
        for (Tag tag : list) {
            if (type < 0 && !(tag instanceof CompoundTag c && !(c.size() == 1 && c.contains("")))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                tag = wrapper;
            }
            tag.write(out);
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : list) {
            copy.add(tag.copy());
        }
        return copy;
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getListOrEmpty(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof ListTag l ? l : new ListTag();
    }

    public String getStringOr(int index, String fallback) {
        return index >= 0 && index < list.size() && list.get(index) instanceof StringTag s ? s.value() : fallback;
    }

    public int getIntOr(int index, int fallback) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.box().intValue() : fallback;
    }

    public double getDoubleOr(int index, double fallback) {
        return index >= 0 && index < list.size() && list.get(index) instanceof NumericTag n ? n.box().doubleValue() : fallback;
    }
}
