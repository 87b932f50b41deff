/*
 * Holds one region's scan results, and derives the region's file name and a single long key for
 * use in maps.
 */
package dev.vuy.hvs.trim;

import java.util.Map;

/** Everything the scanner learned about one region. */
public record RegionFacts(
		int regionX,
		int regionZ,
		long bytes,
		long lastModified,
		boolean visited,
		boolean unreadable,
		Map<String, Integer> keepers
) {
	public RegionFacts {
		// Copies keepers into an immutable map, which also rejects null keys or values.
		keepers = Map.copyOf(keepers);
	}

	public String fileName() {
		return "r." + regionX + "." + regionZ + ".mca";
	}

	public long key() {
		return key(regionX, regionZ);
	}

	public static long key(int regionX, int regionZ) {
		// regionX fills the high 32 bits and regionZ the low 32, and the mask stops a negative
		// regionZ from sign-extending into the high half. Example: (1, -1) gives
		// 0x00000001FFFFFFFF.
		return ((long) regionX << 32) ^ (regionZ & 0xFFFFFFFFL);
	}
}
