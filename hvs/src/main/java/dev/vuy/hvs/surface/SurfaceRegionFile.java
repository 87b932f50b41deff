/*
 * Reads and writes a binary container for up to 1024 chunk records covering one 32 by 32 chunk
 * area. A v2 file starts with a 32-byte header and a table of 1024 fixed 40-byte entries, and the
 * compressed bytes of each present record lie after that table. open loads the header and the
 * whole table into memory once, after which the file is touched only to check and read record
 * bodies. An older layout with two ints per slot can still be read. Writing goes through Writer,
 * which appends bodies as they arrive and keeps the table in memory until close writes it back.
 */
package dev.vuy.hvs.surface;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

public final class SurfaceRegionFile implements Closeable {
	public static final int MAGIC = 0x48565352;
	public static final int LEGACY_MAGIC = 0x53465352;
	public static final int MAJOR_VERSION = 2;
	public static final int MINOR_VERSION = 0;
	public static final int ENTRIES = 32 * 32;
	public static final int ENTRY_BYTES = 40;
	/**
	 * 32 header bytes plus 1024 entries of 40 bytes gives 40992, the lowest offset a v2 record
	 * body may start at.
	 */
	public static final int HEADER_BYTES = 32 + ENTRIES * ENTRY_BYTES;
	/**
	 * Upper bound in bytes for a stored body and, in v2 files, for its uncompressed length; both
	 * writing and reading reject larger values.
	 */
	private static final int MAX_COMPRESSED_RECORD = 2 * 1024 * 1024;

	private final RandomAccessFile file;
	private final int regionX;
	private final int regionZ;
	private final boolean legacy;
	private final Entry[] entries = new Entry[ENTRIES];

	/**
	 * One table slot as held in memory. state separates absent, empty and present records, and
	 * only present records point at body bytes through offset and compressedLength.
	 */
	private record Entry(long offset, int compressedLength, int uncompressedLength, int revision, int checksum, int compressionId, byte state, int recordVersion, int sectionMask) {
	}

	private SurfaceRegionFile(RandomAccessFile file, int regionX, int regionZ, boolean legacy) {
		this.file = file;
		this.regionX = regionX;
		this.regionZ = regionZ;
		this.legacy = legacy;
	}

	public static Writer create(Path path, int regionX, int regionZ) throws IOException {
		Files.createDirectories(path.getParent());
		return new Writer(path, regionX, regionZ);
	}

	/**
	 * Checks the leading int to pick the layout. The owned flag closes the file on every failure
	 * path, while a successful return hands the open handle to the result, which the caller must
	 * then close.
	 */
	public static SurfaceRegionFile open(Path path) throws IOException {
		RandomAccessFile input = new RandomAccessFile(path.toFile(), "r");
		boolean owned = false;
		try {
			int first = input.readInt();
			if (first == LEGACY_MAGIC) {
				SurfaceRegionFile legacy = openLegacy(input, path);
				owned = true;
				return legacy;
			}
			if (first != MAGIC) {
				throw new IOException("Not an HVS Surface region: " + path);
			}
			int major = input.readUnsignedShort();
			int minor = input.readUnsignedShort();
			if (major != MAJOR_VERSION) {
				throw new IOException("Unsupported HVS Surface region version " + major + '.' + minor);
			}
			int headerBytes = input.readInt();
			int regionX = input.readInt();
			int regionZ = input.readInt();
			int entryCount = input.readInt();
			int entryBytes = input.readInt();
			// Skips the header's last int, whose value is not checked, so that the table starts at
			// byte 32.
			input.readInt();
			if (headerBytes != HEADER_BYTES || entryCount != ENTRIES || entryBytes != ENTRY_BYTES) {
				throw new IOException("Unsupported HVS Surface region table layout");
			}
			if (input.length() < headerBytes) {
				throw new EOFException("Truncated HVS Surface region header");
			}
			SurfaceRegionFile result = new SurfaceRegionFile(input, regionX, regionZ, false);
			for (int i = 0; i < ENTRIES; i++) {
				// Reads fields in the order Writer.writeEntry writes them, 8+4+4+4+4+1+1+2+4
				// bytes, then skips the trailing 8 bytes to make 40.
				result.entries[i] = new Entry(input.readLong(), input.readInt(), input.readInt(), input.readInt(), input.readInt(), input.readUnsignedByte(), input.readByte(), input.readUnsignedShort(), input.readInt());
				input.readLong();
			}
			owned = true;
			return result;
		} finally {
			if (!owned) {
				try {
					input.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * The legacy table holds only an int offset and an int length per slot, so the other fields
	 * are filled in as zlib compression, record version 1, mask 0 and uncompressed length 0. A
	 * slot counts as present only when both offset and length are positive.
	 */
	private static SurfaceRegionFile openLegacy(RandomAccessFile input, Path path) throws IOException {
		int version = input.readInt();
		if (version != 1) {
			throw new IOException("Unsupported prototype Surface region version " + version + ": " + path);
		}
		int regionX = input.readInt();
		int regionZ = input.readInt();
		SurfaceRegionFile result = new SurfaceRegionFile(input, regionX, regionZ, true);
		for (int i = 0; i < ENTRIES; i++) {
			int offset = input.readInt();
			int length = input.readInt();
			byte state = offset > 0 && length > 0 ? SurfaceChunkRecord.STATE_PRESENT : SurfaceChunkRecord.STATE_ABSENT;
			result.entries[i] = new Entry(offset, length, 0, 0, 0, SurfaceCompression.ZLIB.id(),
					state, 1, 0);
		}
		return result;
	}

	public boolean legacy() {
		return legacy;
	}

	public int regionX() {
		return regionX;
	}

	public int regionZ() {
		return regionZ;
	}

	/**
	 * Coordinates outside this region return false instead of wrapping into a slot, since index
	 * keeps only the low five bits of each axis.
	 */
	public boolean hasRecord(int chunkX, int chunkZ) {
		if ((chunkX >> 5) != regionX || (chunkZ >> 5) != regionZ) {
			return false;
		}
		Entry entry = entries[index(chunkX, chunkZ)];
		return entry != null && entry.state != SurfaceChunkRecord.STATE_ABSENT;
	}

	/**
	 * Legacy files always answer false. In a v2 file with no stored records the loop finds nothing
	 * and the answer is true, and empty-state entries count as stored.
	 */
	public boolean allStoredRecordsUseVersion(int version) {
		if (legacy) {
			return false;
		}
		for (Entry entry : entries) {
			if (entry != null && entry.state != SurfaceChunkRecord.STATE_ABSENT && entry.recordVersion != version) {
				return false;
			}
		}
		return true;
	}

	public boolean hasRecordWithVersion(int chunkX, int chunkZ, int version) {
		if (legacy) {
			return false;
		}
		if ((chunkX >> 5) != regionX || (chunkZ >> 5) != regionZ) {
			return false;
		}
		Entry entry = entries[index(chunkX, chunkZ)];
		return entry != null && entry.state != SurfaceChunkRecord.STATE_ABSENT && entry.recordVersion == version;
	}

	/**
	 * Returns null for chunks outside the region or with no stored record. An empty-state entry is
	 * answered from the table alone with zero-length data; any other entry is validated before
	 * bytes are read.
	 */
	public SurfaceChunkRecord readRecord(int chunkX, int chunkZ) throws IOException {
		if ((chunkX >> 5) != regionX || (chunkZ >> 5) != regionZ) {
			return null;
		}
		Entry entry = entries[index(chunkX, chunkZ)];
		if (entry == null || entry.state == SurfaceChunkRecord.STATE_ABSENT) {
			return null;
		}
		SurfaceCompression compression = SurfaceCompression.byId(entry.compressionId);
		if (entry.state == SurfaceChunkRecord.STATE_EMPTY) {
			return new SurfaceChunkRecord(chunkX, chunkZ, entry.revision, entry.recordVersion, entry.sectionMask, compression, 0, entry.checksum, SurfaceChunkRecord.STATE_EMPTY, new byte[0]);
		}
		validateBody(entry);
		byte[] data = new byte[entry.compressedLength];
		// seek and readFully share one file position, so both run under a lock on the handle to
		// keep concurrent readers from reading at each other's offsets.
		synchronized (file) {
			file.seek(entry.offset);
			file.readFully(data);
		}
		return new SurfaceChunkRecord(chunkX, chunkZ, entry.revision, entry.recordVersion, entry.sectionMask, compression, entry.uncompressedLength, entry.checksum, SurfaceChunkRecord.STATE_PRESENT, data);
	}

	/**
	 * Rejects a location that cannot hold a body: in v2 files a start inside the header table,
	 * lengths that are not positive or are over the limit, or a range past the end of the file.
	 */
	private void validateBody(Entry entry) throws IOException {
		if (entry.offset < HEADER_BYTES && !legacy) {
			throw new IOException("Surface record overlaps v2 header");
		}
		if (entry.offset <= 0 || entry.compressedLength <= 0 || entry.compressedLength > MAX_COMPRESSED_RECORD) {
			throw new IOException("Invalid Surface record location/length");
		}
		long size = file.length();
		// Comparing the length with size minus offset avoids adding offset and length, which could
		// overflow. Example: size 50000 and offset 41000 allow length 9000 but reject 9001.
		if (entry.offset > size || entry.compressedLength > size - entry.offset) {
			throw new IOException("Surface record points outside region file");
		}
		// Legacy entries always carry uncompressed length 0, so this check applies only to v2
		// files.
		if (!legacy && (entry.uncompressedLength <= 0 || entry.uncompressedLength > MAX_COMPRESSED_RECORD)) {
			throw new IOException("Invalid Surface uncompressed length");
		}
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	/**
	 * Slot is z * 32 + x within the region, built from the low five bits of each axis, so negative
	 * coordinates land correctly. Example: chunkX -1 and chunkZ 33 give x 31, z 1 and slot 63.
	 */
	private static int index(int chunkX, int chunkZ) {
		return (chunkZ & 31) << 5 | (chunkX & 31);
	}

	/**
	 * Builds a new v2 file in one pass. The constructor truncates the file and writes the header
	 * with an all-zero table, bodies are then appended at the current end, and close rewrites the
	 * table from memory. Until close runs, the table on disk holds only the zeroed entries written
	 * at creation.
	 */
	public static final class Writer implements Closeable {
		private final RandomAccessFile file;
		private final int regionX;
		private final int regionZ;
		private final Entry[] entries = new Entry[ENTRIES];
		private boolean closed;

		/**
		 * If truncating or writing the header fails, the handle is closed here, with any close
		 * error attached as suppressed, because no Writer is returned that could close it.
		 */
		private Writer(Path path, int regionX, int regionZ) throws IOException {
			this.file = new RandomAccessFile(path.toFile(), "rw");
			this.regionX = regionX;
			this.regionZ = regionZ;
			try {
				file.setLength(0L);
				writeHeaderAndEmptyTable();
			} catch (IOException | RuntimeException exception) {
				try {
					file.close();
				} catch (IOException suppressed) {
					exception.addSuppressed(suppressed);
				}
				throw exception;
			}
		}

		private void writeHeaderAndEmptyTable() throws IOException {
			file.writeInt(MAGIC);
			file.writeShort(MAJOR_VERSION);
			file.writeShort(MINOR_VERSION);
			file.writeInt(HEADER_BYTES);
			file.writeInt(regionX);
			file.writeInt(regionZ);
			file.writeInt(ENTRIES);
			file.writeInt(ENTRY_BYTES);
			file.writeInt(0);
			for (int i = 0; i < ENTRIES; i++) {
				writeEntry(null);
			}
			// Checks the layout constants: 32 header bytes plus 1024 writeEntry calls must end
			// exactly at HEADER_BYTES.
			if (file.getFilePointer() != HEADER_BYTES) {
				throw new IOException("HVS Surface header size mismatch");
			}
		}

		/**
		 * Empty records only update the table and write no bytes. Present records are appended;
		 * writing the same chunk again replaces its table entry and leaves the earlier bytes in
		 * the file unreferenced.
		 */
		public void writeChunk(SurfaceChunkRecord record) throws IOException {
			checkChunk(record.chunkX(), record.chunkZ());
			int slot = index(record.chunkX(), record.chunkZ());
			if (record.empty()) {
				entries[slot] = new Entry(0, 0, 0, record.revision(), record.checksum(), record.compression().id(), SurfaceChunkRecord.STATE_EMPTY, record.recordVersion(), record.sectionMask());
				return;
			}
			if (!record.present()) {
				throw new IOException("Cannot write absent Surface record");
			}
			byte[] data = record.compressed();
			if (data.length > MAX_COMPRESSED_RECORD) {
				throw new IOException("Compressed Surface record too large");
			}
			// Taking the current length as the offset puts bodies after the header in write order,
			// so the first body starts at 40992.
			long offset = file.length();
			file.seek(offset);
			file.write(data);
			entries[slot] = new Entry(offset, data.length, record.uncompressedLength(), record.revision(), record.checksum(), record.compression().id(), SurfaceChunkRecord.STATE_PRESENT, record.recordVersion(), record.sectionMask());
		}

		/**
		 * Records an empty chunk with no compression, checksum 0, the codec's current record
		 * version and the full section mask.
		 */
		public void markEmpty(int chunkX, int chunkZ, int revision) throws IOException {
			checkChunk(chunkX, chunkZ);
			entries[index(chunkX, chunkZ)] = new Entry(0, 0, 0, revision, 0, SurfaceCompression.NONE.id(), SurfaceChunkRecord.STATE_EMPTY, SurfaceChunkBinaryCodec.RECORD_VERSION, SurfaceChunkBinaryCodec.FULL_MASK);
		}

		private void checkChunk(int chunkX, int chunkZ) throws IOException {
			if ((chunkX >> 5) != regionX || (chunkZ >> 5) != regionZ) {
				throw new IOException("Chunk does not belong to HVS Surface region");
			}
		}

		/**
		 * The flag is set first, so a second call does nothing even after a failed first call. The
		 * table is written from byte 32 and synced to the device, the handle is closed whether or
		 * not that worked, and the first failure is rethrown.
		 */
		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			IOException failure = null;
			try {
				file.seek(32L);
				for (Entry entry : entries) {
					writeEntry(entry);
				}
				file.getFD().sync();
			} catch (IOException exception) {
				failure = exception;
			}
			try {
				file.close();
			} catch (IOException exception) {
				if (failure == null) {
					failure = exception;
				}
			}
			if (failure != null) {
				throw failure;
			}
		}

		/**
		 * Both branches write exactly 40 bytes in the field order open reads. A null slot is
		 * written as zeros with the no-compression id, and the last 8 bytes are always zero.
		 */
		private void writeEntry(Entry entry) throws IOException {
			if (entry == null) {
				file.writeLong(0);
				file.writeInt(0);
				file.writeInt(0);
				file.writeInt(0);
				file.writeInt(0);
				file.writeByte(SurfaceCompression.NONE.id());
				file.writeByte(0);
				file.writeShort(0);
				file.writeInt(0);
				file.writeLong(0);
				return;
			}
			file.writeLong(entry.offset);
			file.writeInt(entry.compressedLength);
			file.writeInt(entry.uncompressedLength);
			file.writeInt(entry.revision);
			file.writeInt(entry.checksum);
			file.writeByte(entry.compressionId);
			file.writeByte(entry.state);
			file.writeShort(entry.recordVersion);
			file.writeInt(entry.sectionMask);
			file.writeLong(0);
		}
	}
}
