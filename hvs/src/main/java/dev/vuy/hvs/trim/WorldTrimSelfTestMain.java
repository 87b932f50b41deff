/*
 * Checks the world trimmer's promises without a running server: the planner's keep rules, settings
 * loading, region scanning over hand-built .mca files, ticket and player file parsing, the trash
 * purge, and a full report-then-trash run. main runs the pure checks first, then the file-system
 * checks in one temporary root that the finally block deletes even when a check fails. Every check
 * goes through require, which throws IllegalStateException with a message. The first broken
 * promise therefore ends the run, and the success line prints only when all checks pass.
 * writeRegion builds each .mca file byte for byte, so the scanner and trimmer read the same layout
 * the game writes.
 */
package dev.vuy.hvs.trim;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;

/**
 * Exercises every promise of the trimmer. Real .mca files are written byte for byte, read back
 * through the game's own compression, then scanned, planned, reported, moved into the trash,
 * indexed, re-read through the index and purged.
 */
public final class WorldTrimSelfTestMain {

	/**
	 * One day in milliseconds, 86,400,000; the 24L literal keeps the product in long arithmetic.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private WorldTrimSelfTestMain() {
	}

	public static void main(String[] args) throws Exception {
		rules();
		settings();
		// The scan, files and endToEnd checks each get their own subfolder of this root, so their
		// region files never collide.
		Path root = Files.createTempDirectory("hvs-world-trim-selftest");
		try {
			scanner(root.resolve("scan"));
			files(root.resolve("files"));
			endToEnd(root.resolve("world"));
		} finally {
			// Runs even when a require throws, so a failing run leaves no temporary worlds behind.
			deleteTree(root);
		}
		System.out.println("World trim self-test passed: reasons in order, buffers in regions, age and keep areas; region files read through the game's compression, keepers and unreadable chunks found; report moves nothing, trash moves region files last, the index is reused, only old named batches are purged.");
	}

	private static void rules() {
		// A fixed clock (1000 days in milliseconds) makes every age below exact; each region is
		// ten days old unless it tests the age rule.
		long now = 86_400_000_000L;
		WorldTrimSettings settings = WorldTrimSettings.defaults();
		long old = now - 10 * DAY;
		List<RegionFacts> regions = new ArrayList<>();
		regions.add(facts(0, 0, old, true, false, Map.of())); // visited
		regions.add(facts(2, 2, old, false, false, Map.of())); // inside the visited buffer
		regions.add(facts(3, 0, old, false, false, Map.of())); // past the buffer: candidate
		regions.add(facts(-5, 20, old, false, false, Map.of())); // player buffer
		regions.add(facts(-5, 23, old, false, false, Map.of())); // outside the buffer: candidate
		regions.add(facts(40, 40, old, false, false, Map.of("amrac:su30", 1))); // modded entity
		regions.add(facts(141, 40, old, true, true, Map.of())); // unreadable beats every rule
		regions.add(facts(60, 60, old, false, false, Map.of())); // near a chunk ticket
		regions.add(facts(80, 80, old, false, false, Map.of())); // overlay data
		regions.add(facts(81, 80, old, false, false, Map.of())); // beyond the overlay reach: candidate
		regions.add(facts(-1, -100, old, false, false, Map.of())); // keep area
		regions.add(facts(-2, -100, old, false, false, Map.of())); // just outside the keep area: candidate
		// With the default minimum age of 3.0 days, two days old is kept and exactly three days
		// old is already a candidate.
		regions.add(facts(100, 0, now - 2 * DAY, false, false, Map.of())); // written two days ago
		regions.add(facts(101, 0, now - 3 * DAY, false, false, Map.of())); // written three days ago: candidate
		// The protection sets hold a player position at (-5, 21), a chunk ticket at (61, 61) and
		// overlay data at (80, 80), plus one keep area. Its block corners x -1..-512 and z
		// -51200..-50689 floor-divide by 512 to region x -1 and region z -100. That covers (-1,
		// -100) but not (-2, -100).
		WorldTrimPlanner.Protections protections = new WorldTrimPlanner.Protections(
			Set.of(RegionFacts.key(-5, 21)),
			Set.of(RegionFacts.key(61, 61)),
			Set.of(RegionFacts.key(80, 80)),
			List.of(new WorldTrimSettings.KeepArea("minecraft:overworld", -1, -51200, -512, -50689)));
		WorldTrimPlanner.Plan plan = WorldTrimPlanner.plan(regions, protections, settings, now);

		// The expectations pin the reach of each buffer. A visited region protects up to (2, 2)
		// but not (3, 0). A player position protects one region away, (-5, 20), but not two away,
		// (-5, 23). A ticket at (61, 61) protects the diagonal neighbour (60, 60). Overlay data
		// protects only its own region, so (81, 80) goes.
		expectReason(plan, 0, 0, "near a place players stayed");
		expectReason(plan, 2, 2, "near a place players stayed");
		expectCandidate(plan, 3, 0);
		expectReason(plan, -5, 20, "near a player's position, respawn point or the world spawn");
		expectCandidate(plan, -5, 23);
		expectReason(plan, 40, 40, "holds something a player or a mod placed");
		// Region (141, 40) is also marked visited, so this shows the unreadable reason outranks
		// the visited one.
		expectReason(plan, 141, 40, "a chunk could not be read, or is stored outside the file");
		expectReason(plan, 60, 60, "near a persistent chunk ticket (forceload, ender pearl)");
		expectReason(plan, 80, 80, "has HVS Surface overlay data");
		expectCandidate(plan, 81, 80);
		expectReason(plan, -1, -100, "inside a configured keep area");
		expectCandidate(plan, -2, -100);
		expectReason(plan, 100, 0, "written recently");
		expectCandidate(plan, 101, 0);
		require(plan.candidates().size() == 5, "five candidates, got " + plan.candidates());
		// Fourteen regions minus five candidates leaves nine. The counts in keptBy must add up to
		// nine, so no region is counted under two reasons.
		require(plan.keptBy().values().stream().mapToInt(Integer::intValue).sum()
			== regions.size() - 5, "every kept region has exactly one reason");

		require(RegionFacts.key(-1, 0) != RegionFacts.key(0, -1), "keys of mirrored regions differ");
		require(RegionFacts.key(-1, -1) != RegionFacts.key(1, 1), "keys keep their signs");
		WorldTrimSettings.KeepArea swapped = new WorldTrimSettings.KeepArea("d", 600, 600, 0, 0);
		// The constructor sorts the corners, so (600, 600) to (0, 0) becomes minX 0 and maxX 600.
		require(swapped.minX() == 0 && swapped.maxX() == 600, "a keep area's corners may come in any order");
		// Block 600 floor-divides by 512 to region 1, so the area touches regions 0 and 1 on each
		// axis but not region 2.
		require(swapped.coversRegion(0, 0) && swapped.coversRegion(1, 1) && !swapped.coversRegion(2, 0),
			"a keep area covers each region it touches, and no other");
	}

	private static RegionFacts facts(int x, int z, long modified, boolean visited,
		boolean unreadable, Map<String, Integer> keepers) {
		// All regions share the same value in the third slot, so only coordinates, age, visited,
		// unreadable and keepers vary between cases.
		return new RegionFacts(x, z, 1_000_000, modified, visited, unreadable, keepers);
	}

	private static void expectReason(WorldTrimPlanner.Plan plan, int x, int z, String reason) {
		// A region that became a candidate has no entry here, so actual is null and the message
		// shows null.
		String actual = plan.reasons().get(RegionFacts.key(x, z));
		require(reason.equals(actual),
			"r." + x + "." + z + " should be kept (" + reason + "), was " + actual);
	}

	private static void expectCandidate(WorldTrimPlanner.Plan plan, int x, int z) {
		require(plan.candidates().stream().anyMatch(r -> r.regionX() == x && r.regionZ() == z),
			"r." + x + "." + z + " should be a candidate, kept: "
				+ plan.reasons().get(RegionFacts.key(x, z)));
	}

	private static void settings() throws IOException {
		Path config = Files.createTempDirectory("hvs-world-trim-config");
		try {
			List<String> problems = new ArrayList<>();
			// The third argument allows the template to be written; the dry-run check below passes
			// false and expects no file.
			WorldTrimSettings first = WorldTrimSettings.load(config, problems, true);
			require(Files.isRegularFile(config.resolve("highvelocitystreaming-worldtrim.properties")),
				"the template is written on first start");
			require(first.mode() == WorldTrimSettings.Mode.REPORT, "a new server only reports");
			require(problems.isEmpty(), "the template reads back cleanly: " + problems);
			WorldTrimSettings reread = WorldTrimSettings.load(config, problems, true);
			// The second load reads back the template just written, so equality proves every
			// default survives being written and parsed.
			require(reread.equals(first), "the template round-trips: " + reread + " vs " + first);

			// Each line breaks one rule: an unknown mode, a negative threshold, a non-number, and
			// a keep area list with one good entry and one bad one.
			Files.writeString(config.resolve("highvelocitystreaming-worldtrim.properties"), String.join("\n",
				"mode=bogus", "visitedTicks=-5", "minAgeDays=x",
				"keepAreas=minecraft:overworld 10 20 -30 -40; nonsense",
				"ignoredEntities=amrac:machine_gun_bullet"),
				java.nio.charset.StandardCharsets.UTF_8);
			// The list is shared with the earlier loads, so it is cleared before counting the
			// problems this file alone causes.
			problems.clear();
			WorldTrimSettings odd = WorldTrimSettings.load(config, problems, true);
			require(odd.mode() == WorldTrimSettings.Mode.REPORT,
				"an unreadable mode falls back to report, never trash");
			require(odd.visitedTicks() == 1, "thresholds are clamped to their minimum");
			require(odd.minAgeDays() == 3.0, "an unreadable number keeps its default");
			require(odd.keepAreas().size() == 1 && odd.keepAreas().get(0).minX() == -30,
				"a good keep area is read, corners sorted; a bad one is dropped");
			require(odd.ignoredEntities().equals(Set.of("amrac:machine_gun_bullet")),
				"ignored entities replace the default");
			// Exactly three entries are expected for this file; the clamped threshold is not among
			// the asserted problems.
			require(problems.size() == 3, "each problem is reported once: " + problems);

			// The launch property is checked after the file, which still says bogus, so TRASH can
			// only come from the property.
			System.setProperty("highvelocitystreaming.worldTrim", "trash");
			try {
				require(WorldTrimSettings.load(config, new ArrayList<>(), true).mode()
					== WorldTrimSettings.Mode.TRASH, "the launch flag overrides the file");
			} finally {
				// The property is cleared in finally so a failed check cannot leave later loads in
				// this JVM running in trash mode.
				System.clearProperty("highvelocitystreaming.worldTrim");
			}
			Path readOnly = Files.createTempDirectory("hvs-world-trim-config-ro");
			WorldTrimSettings.load(readOnly, new ArrayList<>(), false);
			require(!Files.exists(readOnly.resolve("highvelocitystreaming-worldtrim.properties")),
				"a dry run writes no template");
			deleteTree(readOnly);
		} finally {
			deleteTree(config);
		}
	}

	private static void scanner(Path dimension) throws IOException {
		// 200 is the tick threshold for a visited chunk, as the 150 and 260 cases below show. The
		// predicate names mobs that do not keep a region by themselves. The last set names
		// projectiles, which never keep one.
		RegionScanner scanner = new RegionScanner(200,
			Set.of("minecraft:cow", "minecraft:wolf", "minecraft:zombie")::contains,
			Set.of("minecraft:arrow"));

		// Ticks under the threshold do not make a region visited.
		writeRegion(dimension, "region", 0, 0, Map.of(
			0, chunk(150, "minecraft:sign", "minecraft:chest", "DUMMY"),
			33, chunk(40)), -1);
		RegionFacts signs = scan(scanner, dimension, 0, 0);
		require(!signs.visited() && !signs.unreadable(), "150 ticks is not a visit: " + signs);
		require(signs.keepers().equals(Map.of("minecraft:sign", 1)),
			"a sign keeps its region; a chest and a worldgen placeholder do not: " + signs.keepers());

		// One long-played chunk in a mostly empty region makes it visited.
		writeRegion(dimension, "region", 1, 0, Map.of(5, chunk(10), 900, chunk(260, "minecraft:command_block")), -1);
		require(scan(scanner, dimension, 1, 0).visited(), "one chunk at 260 ticks makes the region visited");

		// A chunk stored outside the file makes the region unreadable.
		writeRegion(dimension, "region", 2, 0, Map.of(0, chunk(0, "somemod:hangar")), 7);
		RegionFacts external = scan(scanner, dimension, 2, 0);
		require(external.unreadable(), "a chunk stored outside the file makes the region unreadable");

		// Any mod block entity keeps its region.
		writeRegion(dimension, "region", 3, 0, Map.of(0, chunk(0, "somemod:hangar")), -1);
		require(scan(scanner, dimension, 3, 0).keepers().equals(Map.of("somemod:hangar", 1)),
			"any modded block entity keeps its region");

		// Entities: wild mobs and projectiles go, placed and ridden things stay.
		writeRegion(dimension, "region", 4, 0, Map.of(0, chunk(0)), -1);
		writeRegion(dimension, "entities", 4, 0, Map.of(0, entities(
			entity("minecraft:cow"), entity("minecraft:arrow"),
			tamed(entity("minecraft:wolf")), entity("minecraft:armor_stand"),
			ridden(entity("minecraft:zombie"), entity("somemod:plane")))), -1);
		RegionFacts mobs = scan(scanner, dimension, 4, 0);
		require(mobs.keepers().equals(Map.of(
			"minecraft:wolf (named, tamed or leashed)", 1,
			"minecraft:armor_stand", 1, "somemod:plane", 1)),
			"wild mobs and projectiles go; tamed, placed and ridden-by-a-mod things stay: "
				+ mobs.keepers());

		// A truncated region file is unreadable.
		Files.write(dimension.resolve("region").resolve("r.5.0.mca"), new byte[100]);
		require(scan(scanner, dimension, 5, 0).unreadable(), "a truncated region file is unreadable");
	}

	private static RegionFacts scan(RegionScanner scanner, Path dimension, int x, int z) throws IOException {
		String name = "r." + x + "." + z + ".mca";
		// The region, entities and poi files share one name in three sibling folders; a test may
		// leave some of them absent.
		return scanner.scan(x, z,
			dimension.resolve("region").resolve(name),
			dimension.resolve("entities").resolve(name),
			dimension.resolve("poi").resolve(name));
	}

	/**
	 * Builds the smallest full chunk the checks need: a data version, full status, one section
	 * with 256 longs of data, the inhabited time in ticks, and one block entity per id. Each block
	 * entity carries only an id and an x field.
	 */
	private static CompoundTag chunk(long inhabited, String... blockEntities) {
		CompoundTag chunk = new CompoundTag();
		chunk.putInt("DataVersion", 4903);
		chunk.putString("Status", "minecraft:full");
		ListTag sections = new ListTag();
		CompoundTag section = new CompoundTag();
		section.putLongArray("data", new long[256]);
		sections.add(section);
		chunk.put("sections", sections);
		chunk.putLong("InhabitedTime", inhabited);
		ListTag list = new ListTag();
		for (String id : blockEntities) {
			CompoundTag be = new CompoundTag();
			be.putString("id", id);
			be.putInt("x", 1);
			list.add(be);
		}
		chunk.put("block_entities", list);
		return chunk;
	}

	private static CompoundTag entities(CompoundTag... list) {
		CompoundTag chunk = new CompoundTag();
		ListTag entities = new ListTag();
		for (CompoundTag e : list) {
			entities.add(e);
		}
		chunk.put("Entities", entities);
		return chunk;
	}

	private static CompoundTag entity(String id) {
		CompoundTag e = new CompoundTag();
		e.putString("id", id);
		ListTag pos = new ListTag();
		// Pos holds a single coordinate; these entity checks look at ids and tags, not positions.
		pos.add(DoubleTag.valueOf(1.0));
		e.put("Pos", pos);
		return e;
	}

	private static CompoundTag tamed(CompoundTag e) {
		// A four-int Owner array is the NBT form of a UUID, which is what makes the wolf count as
		// tamed.
		e.putIntArray("Owner", new int[] {1, 2, 3, 4});
		return e;
	}

	/**
	 * The passenger goes into the rider's Passengers list. A wild zombie carrying a modded plane
	 * is kept under the plane's id.
	 */
	private static CompoundTag ridden(CompoundTag e, CompoundTag passenger) {
		ListTag passengers = new ListTag();
		passengers.add(passenger);
		e.put("Passengers", passengers);
		return e;
	}

	/**
	 * Writes one region file in the real layout; a non-negative external index adds a chunk at
	 * that index which is flagged as stored outside the file, -1 adds none.
	 */
	static void writeRegion(Path dimension, String folder, int x, int z,
		Map<Integer, CompoundTag> chunks, int externalIndex) throws IOException {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		int[] table = new int[1024];
		// Sectors 0 and 1 hold the header, 4096 bytes of chunk locations followed by 4096 bytes of
		// timestamps, so chunk data starts at sector 2.
		int sector = 2;
		// The TreeMap lays chunks out in ascending slot order, so the file bytes are the same on
		// every run whatever the map's iteration order.
		for (Map.Entry<Integer, CompoundTag> entry : new TreeMap<>(chunks).entrySet()) {
			java.io.ByteArrayOutputStream compressed = new java.io.ByteArrayOutputStream();
			try (java.io.DataOutputStream out = new java.io.DataOutputStream(
				net.minecraft.world.level.chunk.storage.RegionFileVersion.VERSION_DEFLATE.wrap(compressed))) {
				net.minecraft.nbt.NbtIo.write(entry.getValue(), out);
			}
			byte[] payload = compressed.toByteArray();
			// Each chunk needs a 4-byte length and a 1-byte compression id before its payload,
			// rounded up to whole 4096-byte sectors. A 5000-byte payload gives (5000 + 5 + 4095) /
			// 4096 = 2 sectors.
			int sectors = (payload.length + 5 + 4095) / 4096;
			java.nio.ByteBuffer chunk = java.nio.ByteBuffer.allocate(sectors * 4096);
			// The stored length counts the compression byte as well as the payload, hence the + 1.
			chunk.putInt(payload.length + 1)
				.put((byte) net.minecraft.world.level.chunk.storage.RegionFileVersion.VERSION_DEFLATE.getId())
				.put(payload);
			body.write(chunk.array());
			// A location entry packs the starting sector in the upper three bytes and the sector
			// count in the low byte. Two sectors starting at sector 2 give (2 << 8) | 2 = 514.
			table[entry.getKey()] = (sector << 8) | sectors;
			sector += sectors;
		}
		if (externalIndex >= 0) {
			// The flagged chunk has a length of 1, the compression byte only, since its data would
			// live in a separate file; it takes one sector after the ordinary chunks.
			java.nio.ByteBuffer chunk = java.nio.ByteBuffer.allocate(4096);
			// The high bit of the compression byte marks a chunk stored outside the file.
			chunk.putInt(1).put((byte) (net.minecraft.world.level.chunk.storage.RegionFileVersion
				.VERSION_DEFLATE.getId() | 0x80));
			body.write(chunk.array());
			table[externalIndex] = (sector << 8) | 1;
		}
		// Only the first 1024 ints are filled; the timestamp half of the header stays zero.
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(8192);
		for (int i = 0; i < 1024; i++) {
			// Absolute puts at i * 4 write each slot's entry in place without moving the buffer
			// position.
			header.putInt(i * 4, table[i]);
		}
		Path file = dimension.resolve(folder).resolve("r." + x + "." + z + ".mca");
		Files.createDirectories(file.getParent());
		java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
		all.write(header.array());
		all.write(body.toByteArray());
		Files.write(file, all.toByteArray());
	}

	private static void files(Path root) throws IOException {
		Path tickets = root.resolve("chunk_tickets.dat");
		Files.createDirectories(root);
		CompoundTag data = new CompoundTag();
		ListTag list = new ListTag();
		CompoundTag ticket = new CompoundTag();
		// Chunk x 40 floor-divides by 32 to region 1, and chunk z -70 floor-divides to region -3,
		// since -70 / 32 = -2.19 rounds down.
		ticket.putIntArray("chunk_pos", new int[] {40, -70});
		ticket.putString("type", "minecraft:forced");
		list.add(ticket);
		data.put("tickets", list);
		CompoundTag file = new CompoundTag();
		file.put("data", data);
		NbtIo.writeCompressed(file, tickets);
		require(WorldTrim.ticketRegions(tickets).equals(Set.of(RegionFacts.key(1, -3))),
			"a forced chunk at [40, -70] is in region (1, -3)");
		// A layout we do not recognise must stop the plan, not silently forget the tickets.
		CompoundTag unknown = new CompoundTag();
		ListTag strange = new ListTag();
		CompoundTag entry = new CompoundTag();
		// An entry with no chunk_pos cannot be placed, and ticketRegions must return null rather
		// than an empty set that would protect nothing.
		entry.putLong("somewhere", 12345L);
		strange.add(entry);
		CompoundTag strangeData = new CompoundTag();
		strangeData.put("tickets", strange);
		unknown.put("data", strangeData);
		NbtIo.writeCompressed(unknown, tickets);
		require(WorldTrim.ticketRegions(tickets) == null,
			"tickets that cannot be placed stop the plan");
		// An empty file has no data compound at all; that counts as no tickets, not as an unknown
		// layout.
		NbtIo.writeCompressed(new CompoundTag(), tickets);
		require(WorldTrim.ticketRegions(tickets).isEmpty(), "no tickets, nothing protected by them");

		// Player files: position and respawn point, in the chosen dimension only.
		Path players = root.resolve("players").resolve("data");
		Files.createDirectories(players);
		CompoundTag player = new CompoundTag();
		ListTag pos = new ListTag();
		pos.add(DoubleTag.valueOf(1000.5));
		pos.add(DoubleTag.valueOf(64.0));
		pos.add(DoubleTag.valueOf(-3000.2));
		player.put("Pos", pos);
		// The overworld player stores its dimension through StringTag.valueOf and the nether
		// player through putString; both produce the same string tag.
		player.put("Dimension", net.minecraft.nbt.StringTag.valueOf("minecraft:overworld"));
		CompoundTag respawn = new CompoundTag();
		respawn.putIntArray("pos", new int[] {5000, 70, 5000});
		respawn.putString("dimension", "minecraft:overworld");
		player.put("respawn", respawn);
		NbtIo.writeCompressed(player, players.resolve("someone.dat"));
		// A player in the nether is not counted for the overworld.
		CompoundTag nether = new CompoundTag();
		ListTag netherPos = new ListTag();
		netherPos.add(DoubleTag.valueOf(0.0));
		netherPos.add(DoubleTag.valueOf(0.0));
		// Without the dimension filter this z of 99999 would add region (0, 195) to the result.
		netherPos.add(DoubleTag.valueOf(99999.0));
		nether.put("Pos", netherPos);
		nether.putString("Dimension", "minecraft:the_nether");
		NbtIo.writeCompressed(nether, players.resolve("elsewhere.dat"));
		// The spawn list holds block x and z pairs; -16 floor-divides by 512 to -1, which is why
		// the spawn lands west of region 0.
		java.util.Set<Long> regions = WorldTrim.playerRegions(players,
			"minecraft:overworld", List.of(new int[] {-16, 16}));
		// Position (1000, -3000) -> region (1, -6); respawn (5000, 5000) -> (9, 9);
		// world spawn (-16, 16) -> (-1, 0).
		require(regions.equals(Set.of(RegionFacts.key(1, -6), RegionFacts.key(9, 9),
			RegionFacts.key(-1, 0))),
			"a player's position, their respawn point and the world spawn, in this dimension only: " + regions);

		// The purge removes only batches the tool itself names, and only the old ones.
		Path trash = root.resolve("trash");
		long now = System.currentTimeMillis();
		// Batch names are current local time shifted back and formatted with the trimmer's own
		// STAMP pattern, so the purge can parse their age from the name.
		Path oldBatch = trash.resolve(java.time.LocalDateTime.now().minusDays(8).format(WorldTrim.STAMP));
		Path newBatch = trash.resolve(java.time.LocalDateTime.now().minusDays(1).format(WorldTrim.STAMP));
		// "keep-me" does not match the pattern, so its age cannot be read from its name and the
		// purge must leave it alone.
		Path foreign = trash.resolve("keep-me");
		for (Path batch : List.of(oldBatch, newBatch, foreign)) {
			Files.createDirectories(batch.resolve("overworld").resolve("region"));
			Files.writeString(batch.resolve("overworld").resolve("region").resolve("r.0.0.mca"), "x");
		}
		// With a seven-day retention, the eight-day-old batch is the only one past the limit; the
		// return value counts removed batches.
		require(WorldTrim.purgeTrash(trash, now, 7 * DAY) == 1, "one batch is past seven days");
		require(!Files.exists(oldBatch) && Files.exists(newBatch) && Files.exists(foreign),
			"only an old batch the tool named is deleted");
	}

	private static void endToEnd(Path server) throws Exception {
		// The path mirrors a server's world/dimensions/minecraft/overworld folder, with region,
		// entities and poi below it.
		Path dimension = server.resolve("world").resolve("dimensions")
			.resolve("minecraft").resolve("overworld");
		long now = System.currentTimeMillis();
		FileTime old = FileTime.fromMillis(now - 10 * DAY);
		// r.0.0: long inhabited. r.1.1: inside the visited buffer. r.10.0: flown over.
		// r.10.0 also carries an entities file and an empty POI file.
		writeRegion(dimension, "region", 0, 0, Map.of(0, chunk(5000)), -1);
		writeRegion(dimension, "region", 1, 1, Map.of(0, chunk(0)), -1);
		// Three inhabited ticks is far below the visited threshold, and the cow in its entities
		// file does not keep it, so r.10.0 is the one region left to trim.
		writeRegion(dimension, "region", 10, 0, Map.of(0, chunk(3), 1, chunk(0)), -1);
		writeRegion(dimension, "entities", 10, 0, Map.of(0, entities(entity("minecraft:cow"))), -1);
		Files.createDirectories(dimension.resolve("poi"));
		Files.writeString(dimension.resolve("poi").resolve("r.10.0.mca"), "");
		// r.20.0: written a day ago, younger than the minimum age.
		writeRegion(dimension, "region", 20, 0, Map.of(0, chunk(0)), -1);
		// r.30.0: kept by a jigsaw block entity.
		writeRegion(dimension, "region", 30, 0, Map.of(0, chunk(0, "minecraft:jigsaw")), -1);
		// Every file is old except r.20.0.
		try (java.util.stream.Stream<Path> files = Files.walk(dimension)) {
			// The file list is collected before any timestamp changes, so the walk is not reading
			// a tree that is being modified.
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				Files.setLastModifiedTime(file, old);
			}
		}
		// One day is below the three-day default, so r.20.0 must be kept as recent.
		Files.setLastModifiedTime(dimension.resolve("region").resolve("r.20.0.mca"),
			FileTime.fromMillis(now - DAY));

		Path trimRoot = server.resolve("hvs-world-trim");
		WorldTrimSettings report = WorldTrimSettings.defaults();

		// Report run: nothing moves, and the report names every fate.
		WorldTrim.Outcome first = WorldTrim.run(context(dimension, trimRoot, report, now));
		require(Files.exists(dimension.resolve("region").resolve("r.10.0.mca")),
			"report mode moves nothing");
		String text = Files.readString(first.report());
		require(text.contains("would trim: 1 regions") && text.contains("r.10.0.mca"),
			"the report names the one fly-over region:\n" + text);
		require(text.contains("minecraft:jigsaw"),
			"and says what kept the jigsaw's region:\n" + text);

		// Copies every default except the mode, so the trash run differs from the report run only
		// in whether files move.
		WorldTrimSettings trash = new WorldTrimSettings(WorldTrimSettings.Mode.TRASH, false,
			report.dimensions(), report.visitedTicks(), report.visitedBufferRegions(),
			report.playerBufferRegions(), report.minAgeDays(), report.trashRetentionDays(),
			report.ignoredEntities(), report.keepAreas());
		WorldTrim.Outcome second = WorldTrim.run(context(dimension, trimRoot, trash, now));
		// Both runs share trimRoot and now, and no file changed in between, so the plan must again
		// pick r.10.0 alone.
		require(second.moved() == 1 && second.failed() == 0, "one region moved: " + second.summary());
		for (String folder : List.of("region", "entities", "poi")) {
			require(!Files.exists(dimension.resolve(folder).resolve("r.10.0.mca")),
				folder + " file left the world");
		}
		Path batch;
		// Only one trash run has happened, so the trash folder holds exactly one batch and
		// findFirst is that batch.
		try (java.util.stream.Stream<Path> batches = Files.list(trimRoot.resolve("trash"))) {
			batch = batches.findFirst().orElseThrow();
		}
		for (String folder : List.of("region", "entities", "poi")) {
			// Inside a batch, files sit under the dimension folder name given in the context, then
			// their original folder.
			require(Files.exists(batch.resolve("overworld").resolve(folder).resolve("r.10.0.mca")),
				folder + " file is in the trash batch");
		}
		for (String kept : List.of("r.0.0.mca", "r.1.1.mca", "r.20.0.mca", "r.30.0.mca")) {
			require(Files.exists(dimension.resolve("region").resolve(kept)), kept + " stays");
		}

		// The metadata index spared every surviving region a file read.
		require(second.summary().contains("; 0 read, 5 from the index"),
			"the second run reads nothing that has not changed: " + second.summary());

		// A move that fails part-way reports failure; the region file moves last,
		// so it is the only one left behind.
		writeRegion(dimension, "region", 40, 0, Map.of(0, chunk(0)), -1);
		writeRegion(dimension, "entities", 40, 0, Map.of(0, entities(entity("minecraft:cow"))), -1);
		// A directory at the region file's destination makes that single move fail. The entities
		// file moves first into the same batch folder and succeeds.
		Path blocker = batch.getParent().resolve("blocked").resolve("region").resolve("r.40.0.mca");
		Files.createDirectories(blocker); // a directory the region file cannot be moved over
		// The target is the batch folder blocked, two levels above the blocker; no poi file exists
		// for r.40.0, so only two moves are tried.
		require(!WorldTrim.moveRegion(dimension, blocker.getParent().getParent(), "r.40.0.mca"),
			"a move that cannot finish reports failure");
		require(Files.exists(dimension.resolve("region").resolve("r.40.0.mca"))
			&& !Files.exists(dimension.resolve("entities").resolve("r.40.0.mca")),
			"the region file, moved last, is what stays behind");
	}

	private static WorldTrim.Context context(Path dimension, Path trimRoot,
		WorldTrimSettings settings, long now) {
		// The context fixes the dimension id and its folder name, points the overlay lookup at a
		// path never created, and counts cows as wild mobs. Each log message goes to standard
		// output.
		return new WorldTrim.Context("minecraft:overworld", "overworld", dimension, trimRoot,
			trimRoot.resolve("no-overlay"), Set.of(),
			Set.of("minecraft:cow")::contains, "test", settings, 2, now, true,
			message -> System.out.println("  log: " + message));
	}

	private static void deleteTree(Path root) throws IOException {
		if (!Files.exists(root)) {
			return;
		}
		try (java.util.stream.Stream<Path> tree = Files.walk(root)) {
			// Reverse-sorted paths put every child ahead of its parent, so each directory is
			// already empty when it is deleted.
			for (Path path : tree.sorted(java.util.Comparator.reverseOrder()).toList()) {
				Files.deleteIfExists(path);
			}
		}
	}

	/**
	 * Throwing rather than printing makes any failed promise stop main with a nonzero exit and the
	 * message that explains it.
	 */
	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new IllegalStateException(message);
		}
	}
}
