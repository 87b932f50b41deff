// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.IOException;

/** A tag type of the binary format: reads its payload, or skips it. */
public final class TagType<T extends Tag> {
    private final byte id;
    private final String name;

    TagType(int id, String name) {
        this.id = (byte) id;
        this.name = name;
    }

    public byte id() {
        return id;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public T load(DataInput in, NbtAccounter accounter) throws IOException {
        return (T) NbtIo.readPayload(id, in, accounter, 0);
    }

    public void skip(DataInput in, NbtAccounter accounter) throws IOException {
        NbtIo.skipPayload(id, in);
    }

    @Override
    public String toString() {
        return name;
    }
}
