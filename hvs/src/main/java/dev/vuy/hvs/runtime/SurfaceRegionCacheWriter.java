/*
 * Stores chunk records in per-region cache files and keeps at most sixteen region files open at
 * once. Each file holds a fixed header, then a table with one entry per chunk slot, with
 * compressed bodies appended after it. Each public method maps chunk coordinates to a region key,
 * gets or opens that region's appender through an access-ordered map, and passes the read or write
 * to it. Opening a seventeenth region closes the least recently used one. Reads of a missing or
 * empty region file return without creating anything, while writes create the directory and the
 * file.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.surface.SurfaceChunkRecord;
import dev.vuy.hvs.surface.SurfaceCompression;
import dev.vuy.hvs.surface.SurfaceRegionFile;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bounded writer for disposable cache regions created directly by the Just-in-Time pipeline.
 */
public final class SurfaceRegionCacheWriter implements Closeable {
    private static final int MAX_OPEN_REGIONS = 16;

    private final Path root;
    /**
     * With access order set by the third constructor argument, every get or put moves a region to
     * the end, so iteration starts at the least recently used region, which trim evicts first.
     */
    private final LinkedHashMap<Long, RegionAppender> open = new LinkedHashMap<>(MAX_OPEN_REGIONS, 0.75F, true);
    /**
     * Set once by close; after that, ensureOpen rejects every public call except close itself.
     */
    private boolean closed;

    public SurfaceRegionCacheWriter(Path root) {
        this.root = root;
    }

    /**
     * Returns false when the record is skipped; a stored revision equal to the record's is
     * overwritten, and the disk sync only happens on the periodic interval.
     */
    public synchronized boolean write(SurfaceChunkRecord record) throws IOException {
        ensureOpen();
        return appender(record.chunkX(), record.chunkZ()).write(record, false, false);
    }

    /**
     * Same rules as write, but the region file is synced to disk as soon as this entry is stored.
     */
    public synchronized boolean writeAndSync(SurfaceChunkRecord record) throws IOException {
        ensureOpen();
        return appender(record.chunkX(), record.chunkZ()).write(record, true, false);
    }

    /**
     * Skips the revision check, so an older record can overwrite a newer entry.
     */
    public synchronized boolean writeReplacing(SurfaceChunkRecord record) throws IOException {
        ensureOpen();
        return appender(record.chunkX(), record.chunkZ()).write(record, false, true);
    }

    /**
     * Returns Integer.MIN_VALUE when the region file is missing or empty, which callers can tell
     * apart from an existing file whose slot was never written and reads as 0.
     */
    public synchronized int currentRevision(int chunkX, int chunkZ) throws IOException {
        ensureOpen();
        // The arithmetic shift rounds toward negative infinity: chunk -1 maps to region -1, and
        // chunk 33 maps to region 1.
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        // The high half holds regionX and the low half holds regionZ without sign extension, so
        // region (-1, 2) packs to 0xFFFFFFFF00000002 and each pair gets its own key.
        long key = (((long) regionX) << 32L) ^ (regionZ & 0xffff_ffffL);
        RegionAppender appender = open.get(key);
        if (appender == null) {
            Path path = root.resolve("r." + regionX + "." + regionZ + ".sfr");
            // Checking first keeps a lookup from creating a new region file the way appender()
            // does.
            if (!Files.isRegularFile(path) || Files.size(path) == 0L) {
                return Integer.MIN_VALUE;
            }
            // Opening an existing file validates its header and throws if it belongs to another
            // region or layout.
            appender = new RegionAppender(path, regionX, regionZ);
            open.put(key, appender);
            trim();
        }
        return appender.revisionAt(chunkX, chunkZ);
    }

    /**
     * Flushes and closes one exact region appender. Closing a region is not an owner-wide operation.
     */
    public synchronized void closeRegion(int regionX, int regionZ) throws IOException {
        ensureOpen();
        // The region is removed before flushing, so it leaves the map and is still closed even if
        // the flush throws.
        RegionAppender appender = open.remove(pack(regionX, regionZ));
        if (appender == null) {
            return;
        }
        try {
            appender.flush();
        } finally {
            appender.close();
        }
    }

    private static long pack(int regionX, int regionZ) {
        return (((long) regionX) << 32L) ^ (regionZ & 0xffff_ffffL);
    }

    public synchronized void flush() throws IOException {
        ensureOpen();
        // Flushes every region even when one fails, then rethrows only the first failure.
        IOException first = null;
        for (RegionAppender appender : open.values()) {
            try {
                appender.flush();
            } catch (IOException exception) {
                if (first == null) first = exception;
            }
        }
        if (first != null) throw first;
    }

    public synchronized boolean containsEquivalent(SurfaceChunkRecord record) throws IOException {
        ensureOpen();
        int chunkX = record.chunkX();
        int chunkZ = record.chunkZ();
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = (((long) regionX) << 32L) ^ (regionZ & 0xffff_ffffL);
        RegionAppender appender = open.get(key);
        if (appender == null) {
            Path path = root.resolve("r." + regionX + "." + regionZ + ".sfr");
            // Returns false without creating a file when the region has never been written.
            if (!Files.isRegularFile(path) || Files.size(path) == 0L) return false;
            appender = new RegionAppender(path, regionX, regionZ);
            open.put(key, appender);
            trim();
        }
        // Compares stored entry metadata only, not body bytes.
        return appender.containsEquivalent(record);
    }

    private RegionAppender appender(int chunkX, int chunkZ) throws IOException {
        int regionX = chunkX >> 5;
        int regionZ = chunkZ >> 5;
        long key = (((long) regionX) << 32L) ^ (regionZ & 0xffff_ffffL);
        RegionAppender appender = open.get(key);
        if (appender == null) {
            // Writes create missing directories here, and opening in "rw" mode creates the region
            // file itself.
            Files.createDirectories(root);
            Path path = root.resolve("r." + regionX + "." + regionZ + ".sfr");
            appender = new RegionAppender(path, regionX, regionZ);
            open.put(key, appender);
            // The new appender was just added, so it is the most recent and trim never evicts it.
            trim();
        }
        return appender;
    }

    private void ensureOpen() throws IOException {
        if (closed) throw new IOException("HVS JIT cache writer is closed");
    }

    /**
     * Each evicted appender is removed before it is closed, so a close failure still leaves the
     * map within the limit, but the exception reaches the caller that opened the new region.
     */
    private void trim() throws IOException {
        while (open.size() > MAX_OPEN_REGIONS) {
            Map.Entry<Long, RegionAppender> eldest = open.entrySet().iterator().next();
            open.remove(eldest.getKey());
            eldest.getValue().close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Repeated close calls do nothing.
        if (closed) return;
        closed = true;
        IOException first = null;
        for (RegionAppender appender : open.values()) {
            try {
                appender.close();
            } catch (IOException exception) {
                if (first == null) first = exception;
            }
        }
        // The map is cleared even when some closes failed, so no appender is closed twice.
        open.clear();
        if (first != null) throw first;
    }

    /**
     * Owns one RandomAccessFile and its shared file pointer; each read or write path seeks first,
     * and the outer synchronized methods keep calls from interleaving.
     */
    private static final class RegionAppender implements Closeable {
        /**
         * The file is synced to disk once every 64 writes unless a caller forces it sooner.
         */
        private static final int SYNC_INTERVAL = 64;

        private final RandomAccessFile file;
        private final int regionX;
        private final int regionZ;
        private int writesSinceSync;

        RegionAppender(Path path, int regionX, int regionZ) throws IOException {
            this.regionX = regionX;
            this.regionZ = regionZ;
            Files.createDirectories(path.getParent());
            file = new RandomAccessFile(path.toFile(), "rw");
            try {
                if (file.length() == 0L) initialize();
                else validateHeader(path);
            } catch (IOException | RuntimeException exception) {
                try {
                    file.close();
                } catch (IOException closeFailure) {
                    exception.addSuppressed(closeFailure);
                }
                throw exception;
            }
        }

        // Layout: a 32-byte header followed by 1024 table entries of 40 bytes each (40992 bytes in total).
        private void initialize() throws IOException {
            file.setLength(0L);
            file.seek(0L);
            file.writeInt(SurfaceRegionFile.MAGIC);
            file.writeShort(SurfaceRegionFile.MAJOR_VERSION);
            file.writeShort(SurfaceRegionFile.MINOR_VERSION);
            file.writeInt(SurfaceRegionFile.HEADER_BYTES);
            file.writeInt(regionX);
            file.writeInt(regionZ);
            file.writeInt(SurfaceRegionFile.ENTRIES);
            file.writeInt(SurfaceRegionFile.ENTRY_BYTES);
            file.writeInt(0);
            for (int i = 0; i < SurfaceRegionFile.ENTRIES; i++) writeAbsentEntry();
            // After the table is written, the pointer sits past its last entry, so HEADER_BYTES
            // must equal the 32-byte prefix plus the whole table.
            if (file.getFilePointer() != SurfaceRegionFile.HEADER_BYTES) throw new IOException("HVS JIT cache header size mismatch");
        }

        private void validateHeader(Path path) throws IOException {
            file.seek(0L);
            int magic = file.readInt();
            int major = file.readUnsignedShort();
            // The minor version here and the reserved int below are read only to move past them,
            // so a file with a different minor version is still accepted.
            file.readUnsignedShort();
            int headerBytes = file.readInt();
            int storedRegionX = file.readInt();
            int storedRegionZ = file.readInt();
            int entries = file.readInt();
            int entryBytes = file.readInt();
            file.readInt();
            if (magic != SurfaceRegionFile.MAGIC || major != SurfaceRegionFile.MAJOR_VERSION
                    || headerBytes != SurfaceRegionFile.HEADER_BYTES
                    || entries != SurfaceRegionFile.ENTRIES || entryBytes != SurfaceRegionFile.ENTRY_BYTES
                    || storedRegionX != regionX || storedRegionZ != regionZ) {
                throw new IOException("Incompatible HVS JIT cache region: " + path);
            }
        }

        boolean write(SurfaceChunkRecord record, boolean forceSync, boolean allowOlder) throws IOException {
            // Rejects records routed to the wrong region, using the same shift as the outer key.
            if ((record.chunkX() >> 5) != regionX || (record.chunkZ() >> 5) != regionZ) throw new IOException("Surface record does not belong to JIT cache region");
            // A record that is neither present nor empty is not stored, and the call reports
            // false.
            if (!record.present() && !record.empty()) return false;
            // If the slot holds revision 5, a record with revision 4 is skipped, while revision 5
            // or higher overwrites it.
            if (!allowOlder && revisionAt(record.chunkX(), record.chunkZ()) > record.revision()) return false;

            long bodyOffset = 0L;
            byte[] compressed = new byte[0];
            // Bodies are only appended at the end of the file; an earlier body for the same slot
            // stays in the file, and only the table entry points to the newest. Empty records
            // store offset 0 and length 0.
            if (record.present()) {
                compressed = record.compressed();
                bodyOffset = file.length();
                file.seek(bodyOffset);
                file.write(compressed);
            }

            // Slot is row-major in the chunk's position within the region: chunkX -1 gives 31 and
            // chunkZ 33 gives 1, so the slot is 32 | 31 = 63.
            int slot = ((record.chunkZ() & 31) << 5) | (record.chunkX() & 31);
            // Table entries start after the 32-byte prefix; the fields below follow the same order
            // as writeAbsentEntry.
            long tableOffset = 32L + ((long) slot * SurfaceRegionFile.ENTRY_BYTES);
            file.seek(tableOffset);
            file.writeLong(bodyOffset);
            file.writeInt(compressed.length);
            file.writeInt(record.uncompressedLength());
            file.writeInt(record.revision());
            file.writeInt(record.checksum());
            file.writeByte(record.compression().id());
            file.writeByte(record.state());
            file.writeShort(record.recordVersion());
            file.writeInt(record.sectionMask());
            file.writeLong(0L);
            writesSinceSync++;
            if (forceSync || writesSinceSync >= SYNC_INTERVAL) {
                file.getFD().sync();
                writesSinceSync = 0;
            }
            return true;
        }

        int revisionAt(int chunkX, int chunkZ) throws IOException {
            int slot = ((chunkZ & 31) << 5) | (chunkX & 31);
            long tableOffset = 32L + ((long) slot * SurfaceRegionFile.ENTRY_BYTES);
            // Skips the 8-byte body offset and the two 4-byte lengths to reach the revision; a
            // slot that was never written reads 0.
            file.seek(tableOffset + 8L + 4L + 4L);
            return file.readInt();
        }

        boolean containsEquivalent(SurfaceChunkRecord record) throws IOException {
            int slot = ((record.chunkZ() & 31) << 5) | (record.chunkX() & 31);
            long tableOffset = 32L + ((long) slot * SurfaceRegionFile.ENTRY_BYTES);
            // Skips the body offset; the compressed length and compression id are read only to
            // advance.
            file.seek(tableOffset + 8L);
            file.readInt();
            int uncompressedLength = file.readInt();
            int storedRevision = file.readInt();
            int checksum = file.readInt();
            file.readUnsignedByte();
            byte state = file.readByte();
            int recordVersion = file.readUnsignedShort();
            int sectionMask = file.readInt();
            // An absent slot never matches, even if the record's other fields are zeros.
            if (state == SurfaceChunkRecord.STATE_ABSENT) return false;
            return storedRevision == record.revision()
                && state == record.state()
                && uncompressedLength == record.uncompressedLength()
                && checksum == record.checksum()
                && recordVersion == record.recordVersion()
                && sectionMask == record.sectionMask();
        }

        /**
         * Marks a slot absent: all numeric fields are zero, compression is NONE and the state is
         * STATE_ABSENT.
         */
        private void writeAbsentEntry() throws IOException {
            file.writeLong(0L);
            file.writeInt(0);
            file.writeInt(0);
            file.writeInt(0);
            file.writeInt(0);
            file.writeByte(SurfaceCompression.NONE.id());
            file.writeByte(SurfaceChunkRecord.STATE_ABSENT);
            file.writeShort(0);
            file.writeInt(0);
            file.writeLong(0L);
        }

        @Override
        public void close() throws IOException {
            // Pending writes are synced before the handle is closed.
            flush();
            file.close();
        }

        void flush() throws IOException {
            // Skips the disk sync when nothing was written since the last one.
            if (writesSinceSync <= 0) return;
            file.getFD().sync();
            writesSinceSync = 0;
        }
    }
}
