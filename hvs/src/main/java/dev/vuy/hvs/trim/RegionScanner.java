/*
 * Scans one region's chunk file, then its entity file, to collect the facts a trim decision needs.
 * Each file is read whole and walked through its location table by forEachChunk, which hands each
 * stored chunk to a reader and raises a shared flag for any malformed chunk. The chunk pass can
 * stop at a visited chunk. The entity pass runs only when no chunk was visited, nothing was
 * unreadable and the entity file exists.
 */
package dev.vuy.hvs.trim;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.visitors.CollectFields;
import net.minecraft.nbt.visitors.FieldSelector;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/**
 * Reads one region's chunk and entity files far enough to classify it: whether any
 * chunk was visited long enough, and which placed block entities or non-natural
 * entities it holds. Chunk data is read through a field-selecting scan, and the
 * scan stops at the first visited chunk.
 */
final class RegionScanner {
	/** Block entities that mark player-placed content: command blocks, signs, jigsaws, structure blocks. */
	static final Set<String> PLACED_BLOCK_ENTITIES = Set.of(
			"minecraft:command_block",
			"minecraft:structure_block",
			"minecraft:jigsaw",
			"minecraft:sign",
			"minecraft:hanging_sign"
	);

	private final int visitedTicks;
	private final Predicate<String> naturalEntity;
	private final Set<String> ignoredEntities;

	RegionScanner(int visitedTicks, Predicate<String> naturalEntity, Set<String> ignoredEntities) {
		this.visitedTicks = visitedTicks;
		this.naturalEntity = naturalEntity;
		this.ignoredEntities = ignoredEntities;
	}

	/**
	 * The chunk file must exist, since Files.readAllBytes throws when it is missing; the entity
	 * and POI files may be absent and then count as 0 bytes. The single-element arrays let the
	 * lambdas set the flags. Keepers found in chunks read before a visited chunk stay in the
	 * result.
	 */
	RegionFacts scan(int regionX, int regionZ, Path region, Path entities, Path poi) throws IOException {
		long bytes = size(region) + size(entities) + size(poi);
		long lastModified = Math.max(modified(region), modified(entities));
		Map<String, Integer> keepers = new HashMap<>();
		boolean[] visited = {false};
		boolean[] unreadable = {false};

		forEachChunk(java.nio.file.Files.readAllBytes(region), unreadable,
				in -> {
					// Only InhabitedTime and block_entities are collected, so the rest of the
					// chunk's NBT is skipped and never built.
					CollectFields fields = new CollectFields(
							new FieldSelector(LongTag.TYPE, "InhabitedTime"),
							new FieldSelector(ListTag.TYPE, "block_entities"));
					NbtIo.parse(in, fields, NbtAccounter.unlimitedHeap());
					Tag tag = fields.getResult();
					if (tag instanceof CompoundTag chunk) {
						if (chunk.getLongOr("InhabitedTime", 0L) >= visitedTicks) {
							visited[0] = true;
							return false;
						}
						ListTag blockEntities = chunk.getListOrEmpty("block_entities");
						for (int i = 0; i < blockEntities.size(); i++) {
							String id = blockEntities.getCompoundOrEmpty(i).getStringOr("id", "");
							if (placedBlockEntity(id)) {
								keepers.merge(id, 1, Integer::sum);
							}
						}
					}
					return true;
				});

		if (!visited[0] && !unreadable[0] && java.nio.file.Files.isRegularFile(entities)) {
			forEachChunk(java.nio.file.Files.readAllBytes(entities), unreadable, in -> {
				CompoundTag chunk = NbtIo.read(in, NbtAccounter.unlimitedHeap());
				ListTag list = chunk.getListOrEmpty("Entities");
				for (int i = 0; i < list.size(); i++) {
					checkEntity(list.getCompoundOrEmpty(i), keepers);
				}
				return true;
			});
		}
		return new RegionFacts(regionX, regionZ, bytes, lastModified, visited[0], unreadable[0], keepers);
	}

	/**
	 * Ids without a namespace are ignored, any namespace other than minecraft counts as placed,
	 * and minecraft ids count only when listed. Example: mod:machine is true, minecraft:chest is
	 * false, and chest is false.
	 */
	static boolean placedBlockEntity(String id) {
		if (id.isEmpty()) {
			return false;
		}
		int colon = id.indexOf(':');
		if (colon < 0) {
			return false;
		}
		if (!id.startsWith("minecraft:")) {
			return true;
		}
		return PLACED_BLOCK_ENTITIES.contains(id);
	}

	/**
	 * An ignored id is skipped together with its passengers. A non-natural entity is counted under
	 * its id; a natural one counts only if named, owned or leashed, under a suffixed key.
	 * Passengers are then checked recursively, and an entity with no id is looked up as ?.
	 */
	private void checkEntity(CompoundTag entity, Map<String, Integer> keepers) {
		String id = entity.getStringOr("id", "?");
		if (ignoredEntities.contains(id)) {
			return;
		}
		if (!naturalEntity.test(id)) {
			keepers.merge(id, 1, Integer::sum);
		} else if (entity.contains("CustomName") || entity.contains("Owner") || entity.contains("owner") || entity.contains("leash")) {
			keepers.merge(id + " (named, tamed or leashed)", 1, Integer::sum);
		}
		ListTag passengers = entity.getListOrEmpty("Passengers");
		for (int i = 0; i < passengers.size(); i++) {
			checkEntity(passengers.getCompoundOrEmpty(i), keepers);
		}
	}

	/** Reads each present chunk of an Anvil region file; stops early when the reader returns false. */
	static void forEachChunk(byte[] file, boolean[] unreadable, ChunkReader reader) {
		// Anvil files begin with two 4096-byte tables, so anything shorter has no usable table. An
		// empty file means no chunks, while a short file that is not empty is marked unreadable.
		if (file.length < 8192) {
			if (file.length != 0) {
				unreadable[0] = true;
			}
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(file);
		for (int index = 0; index < 1024; index++) {
			int entry = buffer.getInt(index * 4);
			// Each location packs a 24-bit offset, counted in 4096-byte sectors, above an 8-bit
			// sector count. Example: 0x00000201 gives offset 2, one sector and start byte 8192;
			// the long product keeps large offsets from overflowing int.
			int offset = entry >>> 8;
			int sectors = entry & 0xFF;
			if (offset == 0 || sectors == 0) {
				continue;
			}
			long start = (long) offset * 4096;
			if (start + 5 > file.length) {
				unreadable[0] = true;
				continue;
			}
			int length = buffer.getInt((int) start);
			int kind = file[(int) start + 4] & 0xFF;
			// The chunk header is a 4-byte length, which counts the compression byte and the
			// payload, followed by that byte. A set high bit marks data kept outside the region
			// file and is treated as unreadable, as are empty payloads and lengths that run past
			// the end.
			if ((kind & 0x80) != 0 || length <= 1 || start + 4 + length > file.length) {
				unreadable[0] = true;
				continue;
			}
			RegionFileVersion version = RegionFileVersion.fromId(kind);
			if (version == null) {
				unreadable[0] = true;
				continue;
			}
			// The stream covers the length minus 1 bytes after the 5-byte header. A failure while
			// decompressing or parsing marks the file unreadable, and the scan moves on to the
			// next chunk.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					version.wrap(new ByteArrayInputStream(file, (int) start + 5, length - 1))))) {
				if (!reader.read(in)) {
					// Ends the whole file, not just this chunk, when the reader asks to stop.
					return;
				}
			} catch (IOException | RuntimeException torn) {
				unreadable[0] = true;
			}
		}
	}

	interface ChunkReader {
		/** @return false to stop scanning this file */
		boolean read(DataInputStream chunkData) throws IOException;
	}

	/**
	 * Missing or non-regular files count as 0 bytes here and as time 0 in modified.
	 */
	private static long size(Path file) throws IOException {
		return java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.size(file) : 0;
	}

	private static long modified(Path file) throws IOException {
		return java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.getLastModifiedTime(file).toMillis() : 0;
	}
}
