package dev.vuy.hvs.runtime;

import dev.vuy.hvs.api.HvsPlayArea;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * Proves the play-area surface against the baked launch-flag area, and proves the published
 * value can be read without HVS on the classpath.
 *
 * <p>Run with the bounds supplied as {@code -Dhighvelocitystreaming.border{Min,Max}{X,Z}}.
 * Everything here touches only files under a temporary directory.</p>
 */
public final class HvsPlayAreaSelfTestMain {

	private HvsPlayAreaSelfTestMain() {
	}

	public static void main(String[] args) throws Exception {
		// The launch flags give null when they are absent, so everything below needs them.
		HvsPlayArea.Bounds baked = HvsWorldBorder.launchFlags();
		require(baked != null, "run with the launch flags "
				+ "-Dhighvelocitystreaming.border{Min,Max}{X,Z}");

		// 1. The real geometry: 64 x 100 km around the launch centre is that rectangle
		//    exactly, edge to edge.
		expect(256.0, baked.centerX(), "the prebake's X centre");
		expect(0.0, baked.centerZ(), "the prebake's Z centre");
		// ofSize centres a whole-block span on the centre. With X centre 256 and width 64,000,
		// minX = 256 - 32,000 = -31,744 and maxX = 256 + 32,000 - 1 = 32,255. That makes max - min
		// + 1 = 64,000. Z gives -50,000 to 49,999 in the same way.
		HvsPlayArea.Bounds sixtyFourByHundred =
				HvsPlayArea.Bounds.ofSize(baked.centerX(), baked.centerZ(), 64_000L, 100_000L);
		expect(-31_744, sixtyFourByHundred.minX(), "64 km: west edge is the baked edge");
		expect(32_255, sixtyFourByHundred.maxX(), "64 km: east edge is the baked edge");
		expect(-50_000, sixtyFourByHundred.minZ(), "100 km: north edge");
		expect(49_999, sixtyFourByHundred.maxZ(), "100 km: south edge");
		expect(64_000L, sixtyFourByHundred.widthBlocks(), "exactly 64,000 blocks wide");
		expect(100_000L, sixtyFourByHundred.depthBlocks(), "exactly 100,000 blocks deep");
		require(HvsPlayAreaService.overhangBeyondLaunchFlags(sixtyFourByHundred) == null,
				"64 x 100 fits inside the baked rectangle, so nothing to warn about");

		// The failure the warning exists for: the same 64 and 100 entered the wrong way
		// round overhang the baked rectangle on the X axis by 18 km each side.
		HvsPlayArea.Bounds hundredBySixtyFour =
				HvsPlayArea.Bounds.ofSize(baked.centerX(), baked.centerZ(), 100_000L, 64_000L);
		// The array holds the overhang in km, ordered west, east, north, south, or is null when
		// the area fits. Width 100,000 puts minX at 256 - 50,000 = -49,744. That is 18,000 blocks
		// past the baked -31,744, so 18 km, and the east side matches it.
		double[] overhang = HvsPlayAreaService.overhangBeyondLaunchFlags(hundredBySixtyFour);
		require(overhang != null,
				"100 x 64 runs past the baked X range and must be flagged");
		expect(18.0, overhang[0], "the overhang west of the baked rectangle, in km");
		expect(18.0, overhang[1], "the overhang east of the baked rectangle, in km");
		expect(0.0, overhang[2], "64 km in Z fits, so nothing overhangs north");
		expect(0.0, overhang[3], "64 km in Z fits, so nothing overhangs south");

		// The border's edges: east minus west and south minus north are the full area,
		// the east edge lies one past the last block, and the centre lies between the edges.
		expect(-31_744.0, sixtyFourByHundred.westEdge(), "the border's west edge");
		// Edges are block boundaries, not block indices, so the east edge is maxX + 1 = 32,256.
		expect(32_256.0, sixtyFourByHundred.eastEdge(), "the border's east edge is one past the last block");
		expect(64_000.0, sixtyFourByHundred.eastEdge() - sixtyFourByHundred.westEdge(), "edge to edge is the width");
		expect(100_000.0, sixtyFourByHundred.southEdge() - sixtyFourByHundred.northEdge(), "edge to edge is the depth");
		expect(100_000.0, sixtyFourByHundred.longSideBlocks(), "getSize reports the long side");
		expect((sixtyFourByHundred.westEdge() + sixtyFourByHundred.eastEdge()) / 2.0, sixtyFourByHundred.centerX(),
				"the reported centre is between the edges");
		// Checked here because every assertion above must hold with HVS not enforcing the area
		// itself.
		require(!HvsRuntime.HVS_BORDER_ENFORCEMENT,
				"HVS's own boundary enforcement must default to off");

		// 2. Construction order does not matter, and nonsense is refused.
		expect(HvsPlayArea.Bounds.between(-5, -7, 9, 11), HvsPlayArea.Bounds.between(9, 11, -5, -7),
				"corner order does not matter");
		expectThrows(() -> HvsPlayArea.Bounds.ofSize(0.0, 0.0, 70_000_000L, 1_000L),
				"an area wider than the world is refused");
		expectThrows(() -> new HvsPlayArea.Bounds(10, 0, 0, 10),
				"reversed corners are refused");

		// 3. The shared value: the map keys and JDK types another mod reads, and nothing else.
		Map<String, Object> shared = sixtyFourByHundred.toShared();
		// Round trip: toShared and then fromShared must equal the same record.
		expect(Optional.of(sixtyFourByHundred), HvsPlayArea.Bounds.fromShared(shared),
				"the published value reads back as the same rectangle");
		// Every edge arrives as a plain JDK Number, which is exactly how a reader that
		// never loaded HVS pulls the value out - no HVS class is named anywhere below.
		int[] read = readLikeAnotherMod(shared);
		require(read != null, "a mod without HVS on its classpath can read the value");
		expect(-31_744, read[0], "minX as another mod sees it");
		expect(32_255, read[1], "maxX as another mod sees it");
		expect(-50_000, read[2], "minZ as another mod sees it");
		expect(49_999, read[3], "maxZ as another mod sees it");
		expect("minecraft:overworld", shared.get("dimension"),
				"the published value names the level it bounds");
		for (Object value : shared.values()) {
			require(value.getClass().getName().startsWith("java."),
					"every published value is a JDK type, not an HVS one: " + value.getClass());
		}
		// Any RuntimeException counts as the refusal, for example UnsupportedOperationException
		// from an unmodifiable map.
		expectThrows(() -> shared.put("minX", 0),
				"the published map cannot be changed by a reader");
		require(HvsPlayArea.Bounds.fromShared(null).isEmpty(), "absent is none");
		require(HvsPlayArea.Bounds.fromShared("nonsense").isEmpty(), "a different type is none");
		Map<String, Object> missing = new HashMap<>(shared);
		missing.remove("maxZ");
		require(HvsPlayArea.Bounds.fromShared(missing).isEmpty(), "a missing edge is none");
		Map<String, Object> reversed = new HashMap<>(shared);
		// 40,000 is past maxX 32,255, so min > max, and the reader must reject it rather than
		// build a rectangle.
		reversed.put("minX", 40_000);
		require(HvsPlayArea.Bounds.fromShared(reversed).isEmpty(), "reversed corners are none");

		// 4. The overlay: set, survive a restart, disable, reset - and every change
		//    tells the listeners, which is what republishes it to other mods.
		Path config = Files.createTempDirectory("hvs-play-area-");
		try {
			AtomicInteger changes = new AtomicInteger();
			// The listener is registered before initialize, yet the count is 1 after one set and 3
			// after set, disable and reset. So initialize never announces a change; only set,
			// disable and resetToLaunchFlags do.
			HvsWorldBorder.onChange(changes::incrementAndGet);
			HvsWorldBorder.initialize(config);
			expect(baked, HvsWorldBorder.current(),
					"with no saved setting the launch flags stand");
			expect("launch flags", HvsWorldBorder.source(), "and say so");
			HvsWorldBorder.set(sixtyFourByHundred);
			expect(1, changes.get(),
					"setting it tells the listeners, which is what republishes it");
			require(Files.isRegularFile(config
							.resolve("highvelocitystreaming-border.properties")),
					"setting it saves it");
			// A leftover .tmp file would mean the write-then-move did not finish.
			require(!Files.exists(config
							.resolve("highvelocitystreaming-border.properties.tmp")),
					"the temporary file used for the atomic write is gone");

			HvsWorldBorder.initialize(config);
			expect(sixtyFourByHundred, HvsWorldBorder.current(),
					"the saved area survives a restart");
			expect("setting", HvsWorldBorder.source(), "and is reported as the setting");

			HvsWorldBorder.disable();
			HvsWorldBorder.initialize(config);
			require(HvsWorldBorder.current() == null, "off survives a restart");
			// 1e9 lies beyond any area, so false here shows that with the area off nothing counts
			// as outside.
			require(!HvsWorldBorder.outside(1e9, 1e9), "and nothing is outside it");

			HvsWorldBorder.resetToLaunchFlags();
			require(!Files.exists(config
							.resolve("highvelocitystreaming-border.properties")),
					"reset removes the setting");
			expect(baked, HvsWorldBorder.current(), "and the launch flags are back");
			expect(3, changes.get(), "every change was announced");

			// Enforcement follows the setting immediately.
			HvsWorldBorder.set(HvsPlayArea.Bounds.ofSize(0.0, 0.0, 2_000L, 2_000L));
			// A 2,000-block area centred on 0 has X edges near ±1,000, so 1,500 is outside and 900
			// is inside.
			require(HvsWorldBorder.outside(1_500.0, 0.0),
					"enforcement follows a new setting at once");
			require(!HvsWorldBorder.outside(900.0, 0.0), "inside the new area is inside");
			// Restores the launch flags and deletes the saved file before the directory is cleaned
			// up.
			HvsWorldBorder.resetToLaunchFlags();
		} finally {
			// Reverse order deletes children before their directory. The stream is closed so the
			// walk does not hold the directory open.
			try (Stream<Path> walk = Files.walk(config)) {
				for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
					Files.deleteIfExists(path);
				}
			}
		}

		System.out.printf(Locale.ROOT,
				"HVS play area self-test passed: 64 x 100 km around the baked centre is %s; "
						+ "100 x 64 is flagged (X -%.1f/+%.1f km); the published value reads back "
						+ "with JDK types only; set, off and reset survive a restart.%n",
				sixtyFourByHundred.describe(), overhang[0], overhang[1]);
	}

	/** Reads the published map the way a mod without HVS on its classpath would. */
	private static int[] readLikeAnotherMod(Object shared) {
		// Only java.util.Map and Number are named, which is all a reader without HVS can rely on.
		// intValue truncates any fractional edge.
		if (shared instanceof Map<?, ?> area
				&& area.get("minX") instanceof Number minX
				&& area.get("maxX") instanceof Number maxX
				&& area.get("minZ") instanceof Number minZ
				&& area.get("maxZ") instanceof Number maxZ) {
			return new int[]{minX.intValue(), maxX.intValue(), minZ.intValue(), maxZ.intValue()};
		}
		return null;
	}

	/**
	 * Only a RuntimeException counts as a refusal. A checked exception cannot come out of a
	 * Runnable, and an Error propagates.
	 */
	private static void expectThrows(Runnable action, String what) {
		try {
			action.run();
		} catch (RuntimeException expected) {
			return;
		}
		throw new AssertionError("expected a refusal: " + what);
	}

	/**
	 * Objects.equals compares boxed values, so the literal type must match the value. 64_000L
	 * equals a Long, but 64_000 as an Integer would not.
	 */
	private static void expect(Object expected, Object actual, String what) {
		if (!Objects.equals(expected, actual)) {
			throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
		}
	}

	private static void require(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}
}
