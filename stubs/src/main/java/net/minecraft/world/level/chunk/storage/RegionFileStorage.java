// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/**
 * Chunk NBT in Anvil region files {@code r.<x>.<z>.mca}: 4096-byte sectors, a header of 1024
 * locations (sector offset << 8 | sector count) and 1024 timestamps, each chunk an int length
 * (counting the compression byte), the compression id and the data. A chunk too big for 255
 * sectors lives in {@code c.<x>.<z>.mcc} beside the region, its id carrying +0x80. New or grown
 * chunks are appended at the end of the file.
 */
public class RegionFileStorage implements AutoCloseable {
    private static final int SECTOR = 4096;
    private static final int HEADER = 2 * SECTOR;
    private static final int EXTERNAL = 0x80;
    private static final int MAX_OPEN = 256;

    private final RegionStorageInfo info;
    private final Path folder;
    private final boolean sync;
    private final LinkedHashMap<Long, FileChannel> open = new LinkedHashMap<>(16, 0.75f, true);
    private final java.util.Set<Long> writable = new java.util.HashSet<>();

    public RegionFileStorage(RegionStorageInfo info, Path folder, boolean sync) {
        this.info = info;
        this.folder = folder;
        this.sync = sync;
    }

    public RegionStorageInfo info() {
        return info;
    }

    private FileChannel region(ChunkPos pos, boolean create) throws IOException {
        long key = ChunkPos.pack(pos.getRegionX(), pos.getRegionZ());
        FileChannel channel = open.get(key);
        if (channel != null && (!create || writable.contains(key))) {
            return channel;
        }
        if (channel != null) {
            // Opened to read only: opened again to write.
            open.remove(key).close();
        }
        Path file = folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
        if (!create && !Files.isRegularFile(file)) {
            return null;
        }
        if (open.size() >= MAX_OPEN) {
            Iterator<Map.Entry<Long, FileChannel>> eldest = open.entrySet().iterator();
            Map.Entry<Long, FileChannel> entry = eldest.next();
            entry.getValue().close();
            writable.remove(entry.getKey());
            eldest.remove();
        }
        if (create) {
            Files.createDirectories(folder);
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
            writable.add(key);
        } else {
            channel = FileChannel.open(file, StandardOpenOption.READ);
        }
        if (channel.size() < HEADER && create) {
            channel.write(ByteBuffer.allocate(HEADER - (int) channel.size()), channel.size());
        }
        open.put(key, channel);
        return channel;
    }

    private static int index(ChunkPos pos) {
        return pos.getRegionLocalX() + pos.getRegionLocalZ() * 32;
    }

    private Path external(ChunkPos pos) {
        return folder.resolve("c." + pos.x() + "." + pos.z() + ".mcc");
    }

    /** The chunk's NBT, or null when the region or the chunk is absent or its compression unknown. */
    public CompoundTag read(ChunkPos pos) throws IOException {
        FileChannel channel = region(pos, false);
        if (channel == null || channel.size() < HEADER) {
            return null;
        }
        int location = readInt(channel, index(pos) * 4L);
        int offset = location >>> 8;
        int sectors = location & 0xFF;
        if (offset < 2 || sectors == 0 || (long) offset * SECTOR + 5 > channel.size()) {
            return null;
        }
        ByteBuffer head = ByteBuffer.allocate(5);
        readFully(channel, head, (long) offset * SECTOR);
        int length = head.getInt(0);
        int kind = head.get(4) & 0xFF;
        RegionFileVersion version = RegionFileVersion.fromId(kind & ~EXTERNAL);
        if (version == null || version == RegionFileVersion.VERSION_CUSTOM) {
            System.err.println("Chunk " + pos + " has an unsupported compression " + kind + " in " + info);
            return null;
        }
        byte[] data;
        if ((kind & EXTERNAL) != 0) {
            data = Files.readAllBytes(external(pos));
        } else {
            if (length <= 1 || (long) offset * SECTOR + 4 + length > channel.size()) {
                return null;
            }
            ByteBuffer body = ByteBuffer.allocate(length - 1);
            readFully(channel, body, (long) offset * SECTOR + 5);
            data = body.array();
        }
        try (InputStream in = version.wrap(new ByteArrayInputStream(data))) {
            return NbtIo.read(new DataInputStream(in));
        }
    }

    /** Stores the chunk's NBT compressed with the default (deflate); null removes the chunk. */
    public void write(ChunkPos pos, CompoundTag tag) throws IOException {
        FileChannel channel = region(pos, tag != null);
        if (channel == null) {
            return;
        }
        long at = index(pos) * 4L;
        if (tag == null) {
            channel.write(ByteBuffer.allocate(4), at);
            Files.deleteIfExists(external(pos));
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(RegionFileVersion.DEFAULT.wrap(bytes))) {
            NbtIo.write(tag, out);
        }
        byte[] data = bytes.toByteArray();
        int kind = RegionFileVersion.DEFAULT.getId();
        int needed = (data.length + 5 + SECTOR - 1) / SECTOR;
        if (needed > 255) {
            Files.write(external(pos), data);
            data = new byte[0];
            kind |= EXTERNAL;
            needed = 1;
        } else {
            Files.deleteIfExists(external(pos));
        }
        ByteBuffer chunk = ByteBuffer.allocate(needed * SECTOR);
        chunk.putInt(data.length + 1).put((byte) kind).put(data).rewind();
        int location = readInt(channel, at);
        int offset = location >>> 8;
        if (offset < 2 || (location & 0xFF) < needed) {
            offset = (int) ((channel.size() + SECTOR - 1) / SECTOR);
        }
        channel.write(chunk, (long) offset * SECTOR);
        channel.write(ByteBuffer.allocate(4).putInt(0, offset << 8 | needed), at);
        channel.write(ByteBuffer.allocate(4).putInt(0, (int) (System.currentTimeMillis() / 1000)), at + SECTOR);
        if (sync) {
            channel.force(true);
        }
    }

    public void flush() throws IOException {
        for (FileChannel channel : open.values()) {
            channel.force(true);
        }
    }

    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (Map.Entry<Long, FileChannel> entry : open.entrySet()) {
            try {
                entry.getValue().close();
            } catch (IOException e) {
                failure = failure == null ? e : failure;
            }
        }
        open.clear();
        writable.clear();
        if (failure != null) {
            throw failure;
        }
    }

    private static int readInt(FileChannel channel, long position) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        readFully(channel, buffer, position);
        return buffer.getInt(0);
    }

    private static void readFully(FileChannel channel, ByteBuffer buffer, long position) throws IOException {
        while (buffer.hasRemaining()) {
            int n = channel.read(buffer, position + buffer.position());
            if (n < 0) {
                throw new IOException("Unexpected end of region file");
            }
        }
    }
}
