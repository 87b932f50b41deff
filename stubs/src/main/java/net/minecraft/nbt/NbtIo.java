// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The binary NBT format: a root compound as type byte, name (modified UTF-8) and payload;
 * "compressed" files are that in gzip.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    /** Closes {@code out} when done. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    public static CompoundTag read(DataInput in) throws IOException {
        return read(in, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(type, in, accounter, 0);
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        tag.write(out);
    }

    /** Offers the root compound's fields to the visitor, reading only those it enters. */
    public static void parse(DataInput in, StreamTagVisitor visitor, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) {
            return;
        }
        in.readUTF();
        // In this stub an end or non-compound root never reaches the visitor, so CollectFields
        // keeps a null result. The game's parse offers every root type, including the end type, to
        // visitRootEntry.
        if (type != Tag.TAG_COMPOUND || visitor.visitRootEntry(CompoundTag.TYPE) != StreamTagVisitor.EntryResult.ENTER) {
            return;
        }
        for (byte field; (field = in.readByte()) != Tag.TAG_END; ) {
            String name = in.readUTF();
            switch (visitor.visitEntry(typeOf(field), name)) {
                case HALT -> {
                    return;
                }
                case SKIP -> skipPayload(field, in);
                case ENTER -> {
                    if (visitor.visitValue(name, readPayload(field, in, accounter, 1)) == StreamTagVisitor.EntryResult.HALT) {
                        return;
                    }
                }
            }
        }
    }

    static TagType<?> typeOf(byte id) throws IOException {
        return switch (id) {
            case Tag.TAG_END -> EndTag.TYPE;
            case Tag.TAG_BYTE -> ByteTag.TYPE;
            case Tag.TAG_SHORT -> ShortTag.TYPE;
            case Tag.TAG_INT -> IntTag.TYPE;
            case Tag.TAG_LONG -> LongTag.TYPE;
            case Tag.TAG_FLOAT -> FloatTag.TYPE;
            case Tag.TAG_DOUBLE -> DoubleTag.TYPE;
            case Tag.TAG_BYTE_ARRAY -> ByteArrayTag.TYPE;
            case Tag.TAG_STRING -> StringTag.TYPE;
            case Tag.TAG_LIST -> ListTag.TYPE;
            case Tag.TAG_COMPOUND -> CompoundTag.TYPE;
            case Tag.TAG_INT_ARRAY -> IntArrayTag.TYPE;
            case Tag.TAG_LONG_ARRAY -> LongArrayTag.TYPE;
            // In this stub an unknown id throws here at once. The game's type lookup returns an
            // invalid type that throws only when that tag is loaded or skipped.
            default -> throw new IOException("Invalid tag id: " + id);
        };
    }

    static Tag readPayload(byte id, DataInput in, NbtAccounter accounter, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (id) {
            case Tag.TAG_END: return EndTag.INSTANCE;
            // In this stub number tags charge the accounter nothing. The game charges every tag it
            // loads a fixed size, so the same data uses less of a quota here than in the game.
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT: return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT: return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE: return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_STRING: {
                String value = in.readUTF();
                accounter.accountBytes(2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[length(in, accounter, 1)];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[length(in, accounter, 4)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] data = new long[length(in, accounter, 8)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readLong();
                }
                return new LongArrayTag(data);
            }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = length(in, accounter, 4);
                if (type == Tag.TAG_END && n > 0) {
                    throw new NbtException("Missing type on ListTag");
                }
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    Tag element = readPayload(type, in, accounter, depth + 1);
                    if (element instanceof CompoundTag c && c.size() == 1 && c.contains("")) {
                        element = c.get("");
                    }
                    list.add(element);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
                    String name = in.readUTF();
                    accounter.accountBytes(36L + 2L * name.length());
                    compound.put(name, readPayload(type, in, accounter, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Invalid tag id: " + id);
        }
    }

    private static int length(DataInput in, NbtAccounter accounter, int bytesEach) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new NbtException("Negative length in NBT: " + n);
        }
        accounter.accountBytes((long) n * bytesEach);
        return n;
    }

    static void skipPayload(byte id, DataInput in) throws IOException {
        switch (id) {
            case Tag.TAG_END -> { }
            case Tag.TAG_BYTE -> in.skipBytes(1);
            case Tag.TAG_SHORT -> in.skipBytes(2);
            case Tag.TAG_INT, Tag.TAG_FLOAT -> in.skipBytes(4);
            case Tag.TAG_LONG, Tag.TAG_DOUBLE -> in.skipBytes(8);
            case Tag.TAG_STRING -> skipFully(in, in.readUnsignedShort());
            case Tag.TAG_BYTE_ARRAY -> skipFully(in, in.readInt());
            case Tag.TAG_INT_ARRAY -> skipFully(in, 4L * in.readInt());
            case Tag.TAG_LONG_ARRAY -> skipFully(in, 8L * in.readInt());
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    skipPayload(type, in);
                }
            }
            case Tag.TAG_COMPOUND -> {
                for (byte type; (type = in.readByte()) != Tag.TAG_END; ) {
                    skipFully(in, in.readUnsignedShort());
                    skipPayload(type, in);
                }
            }
            default -> throw new IOException("Invalid tag id: " + id);
        }
    }

    private static void skipFully(DataInput in, long bytes) throws IOException {
        if (bytes < 0) {
            throw new NbtException("Negative length in NBT: " + bytes);
        }
        while (bytes > 0) {
            int step = (int) Math.min(bytes, Integer.MAX_VALUE);
            int skipped = in.skipBytes(step);
            if (skipped <= 0) {
                in.readByte();
                skipped = 1;
            }
            bytes -= skipped;
        }
    }
}
