/*
 * Reads chunk NBT from Anvil region files without ever writing to them. read maps a chunk to its
 * region, opens each region file on first use and keeps at most 256 open, closing the least
 * recently used one when the limit is reached. Region files found missing are remembered and not
 * probed again. Each ReadOnlyRegion loads the location table once, then for each chunk checks the
 * sector bounds and header, takes the payload inline or from a separate .mcc file, decompresses it
 * and parses NBT. A null result means the chunk or region is absent, while malformed data raises
 * IOException.
 */
package dev.vuy.hvs.bake;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

final class ReadOnlyAnvilChunkStorage implements AutoCloseable {
    private static final int MAX_OPEN_REGIONS = 256;

    private final Path regionDir;
    /**
     * The access-order flag makes get move an entry to the end, so iteration starts with the least
     * recently used region.
     */
    private final LinkedHashMap<Long, ReadOnlyRegion> regions = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Never cleared, so a region file that appears after the first miss is not picked up by this
     * instance.
     */
    private final Set<Long> missingRegions = new HashSet<>();

    ReadOnlyAnvilChunkStorage(Path regionDir) {
        this.regionDir = regionDir;
    }

    CompoundTag read(ChunkPos pos) throws IOException {
        int regionX = pos.getRegionX();
        int regionZ = pos.getRegionZ();
        long key = ChunkPos.pack(regionX, regionZ);
        ReadOnlyRegion region = regions.get(key);
        if (region == null) {
            if (missingRegions.contains(key)) {
                return null;
            }
            Path path = regionDir.resolve("r." + regionX + "." + regionZ + ".mca");
            if (!Files.isRegularFile(path)) {
                missingRegions.add(key);
                return null;
            }
            // The eldest entry is removed from the map before it is closed, so a close failure
            // does not leave it cached.
            if (regions.size() >= MAX_OPEN_REGIONS) {
                // evict the least recently used region
                Iterator<Map.Entry<Long, ReadOnlyRegion>> iterator = regions.entrySet().iterator();
                Map.Entry<Long, ReadOnlyRegion> eldest = iterator.next();
                iterator.remove();
                eldest.getValue().close();
            }
            // External .mcc chunk files are looked up in the same directory as the region files.
            region = new ReadOnlyRegion(path, regionDir);
            regions.put(key, region);
        }
        return region.read(pos);
    }

    @Override
    public void close() throws IOException {
        // Closes every region even if some fail, then rethrows only the first failure; the map is
        // cleared either way.
        IOException failure = null;
        for (ReadOnlyRegion region : regions.values()) {
            try {
                region.close();
            } catch (IOException exception) {
                if (failure == null) {
                    failure = exception;
                }
            }
        }
        regions.clear();
        if (failure != null) {
            throw failure;
        }
    }

    private static final class ReadOnlyRegion implements AutoCloseable {
        /**
         * Region files use 4096-byte sectors and a two-sector header made of the location table
         * and timestamps; each chunk starts with a 4-byte length and a 1-byte compression version.
         */
        private static final int SECTOR_BYTES = 4096;
        private static final int LOCATION_ENTRIES = 1024;
        private static final int FILE_HEADER_BYTES = 8192;
        private static final int CHUNK_HEADER_BYTES = 5;
        private static final int EXTERNAL_FLAG = 0x80;

        private final Path path;
        private final Path externalDir;
        private final FileChannel channel;
        /**
         * Raw big-endian location entries, one per chunk of the 32x32 region.
         */
        private final int[] locations = new int[LOCATION_ENTRIES];
        private final long fileSize;

        ReadOnlyRegion(Path path, Path externalDir) throws IOException {
            this.path = path;
            this.externalDir = externalDir;
            FileChannel opened = FileChannel.open(path, StandardOpenOption.READ);
            try {
                this.fileSize = opened.size();
                // Rejects files shorter than the full two-sector header.
                if (fileSize < FILE_HEADER_BYTES) {
                    throw new IOException("Truncated MCA header: " + path);
                }

                // Only the first sector, the location table, is read; timestamps are not used.
                ByteBuffer header = ByteBuffer
                        .allocate(LOCATION_ENTRIES * Integer.BYTES)
                        .order(ByteOrder.BIG_ENDIAN);
                readFully(opened, header, 0L);
                header.flip();
                for (int index = 0; index < LOCATION_ENTRIES; index++) {
                    locations[index] = header.getInt();
                }
                this.channel = opened;
            } catch (Throwable failure) {
                try {
                    opened.close();
                } catch (IOException ignored) {
                }
                if (failure instanceof IOException io) {
                    throw io;
                }
                throw failure;
            }
        }

        CompoundTag read(ChunkPos pos) throws IOException {
            // Location index is localZ * 32 + localX; for example local (5, 2) gives 69.
            int index = (pos.getRegionLocalZ() << 5) | pos.getRegionLocalX();
            int location = locations[index];
            // A zero entry means the chunk was never written.
            if (location == 0) {
                return null;
            }

            // upper 24 bits: sector offset, lower 8 bits: sector count
            int sectorNumber = (location >>> 8) & 0xFFFFFF;
            int sectorCount = location & 0xFF;
            // Sectors 0 and 1 hold the header, so chunk data must start at sector 2 or later.
            if (sectorNumber < 2 || sectorCount == 0) {
                throw new IOException("Invalid MCA sector location for " + pos + " in " + path);
            }
            // For example location 0x00000301 gives sector 3 and count 1, so offset 12288 and
            // allocated 4096.
            long offset = (long) sectorNumber * SECTOR_BYTES;
            long allocated = (long) sectorCount * SECTOR_BYTES;
            // Compares against the remaining bytes instead of adding, so a large offset cannot
            // overflow the check.
            if (offset > fileSize || allocated > fileSize - offset) {
                throw new IOException("MCA chunk sector lies outside " + path + " for " + pos);
            }

            ByteBuffer chunkHeader = ByteBuffer.allocate(CHUNK_HEADER_BYTES).order(ByteOrder.BIG_ENDIAN);
            readFully(channel, chunkHeader, offset);
            chunkHeader.flip();
            int length = chunkHeader.getInt();
            int versionByte = Byte.toUnsignedInt(chunkHeader.get());
            if (length <= 0) {
                throw new IOException("Invalid MCA chunk length for " + pos + " in " + path);
            }

            // The stored length counts the version byte, so the compressed stream is one byte
            // shorter.
            int streamLength = length - 1;
            // The high bit of the version byte marks a chunk stored in a separate .mcc file; the
            // remaining bits pick the compression.
            boolean external = (versionByte & EXTERNAL_FLAG) != 0;
            int versionId = versionByte & ~EXTERNAL_FLAG;
            RegionFileVersion version = RegionFileVersion.fromId(versionId);
            if (version == null || version == RegionFileVersion.VERSION_CUSTOM) {
                throw new IOException("Unsupported MCA compression version " + versionId + " for " + pos);
            }

            InputStream compressed;
            if (external) {
                // An external chunk must have no inline payload.
                if (streamLength != 0) {
                    throw new IOException("MCA external chunk also has an internal stream: " + pos);
                }
                Path externalPath = externalDir.resolve("c." + pos.x() + "." + pos.z() + ".mcc");
                if (!Files.isRegularFile(externalPath)) {
                    throw new IOException("Missing external MCA chunk " + externalPath);
                }
                compressed = Files.newInputStream(externalPath, StandardOpenOption.READ);
            } else {
                // The payload must fit in the allocated sectors after the 5-byte chunk header.
                if (streamLength < 0 || streamLength > allocated - CHUNK_HEADER_BYTES) {
                    throw new IOException("MCA stream length exceeds allocated sectors for " + pos);
                }
                byte[] payload = new byte[streamLength];
                readFully(channel, ByteBuffer.wrap(payload), offset + CHUNK_HEADER_BYTES);
                compressed = new ByteArrayInputStream(payload);
            }

            // Try-with-resources closes the data, decompressing and source streams in reverse
            // order, including the external file stream.
            try (InputStream source = compressed;
                 InputStream decoded = version.wrap(source);
                 DataInputStream input = new DataInputStream(decoded)) {
                return NbtIo.read(input);
            }
        }

        @Override
        public void close() throws IOException {
            channel.close();
        }

        /**
         * A positional read may return fewer bytes than asked, so this loops and advances the
         * position. A negative count means end of file, and a zero count is rejected so the loop
         * cannot spin forever.
         */
        private static void readFully(FileChannel channel, ByteBuffer target, long position) throws IOException {
            while (target.hasRemaining()) {
                int read = channel.read(target, position);
                if (read < 0) {
                    throw new IOException("Unexpected end of MCA file");
                }
                if (read == 0) {
                    throw new IOException("MCA read made no progress");
                }
                position += read;
            }
        }
    }
}
