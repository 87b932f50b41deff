/*
 * Turns a dimension key into a folder-style name: the overworld gets a fixed name, and any other
 * dimension gets its namespace and path joined by an underscore, with path separators replaced, so
 * a:b/c becomes a_b_c.
 */
package dev.vuy.hvs.surface;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class SurfaceStoragePaths {
	private SurfaceStoragePaths() {
	}

	public static String dimensionStorageName(ResourceKey<Level> dimension) {
		if (dimension.equals(Level.OVERWORLD)) {
			return "overworld";
		}
		String namespace = dimension.identifier().getNamespace();
		String path = dimension.identifier().getPath().replace('/', '_').replace('\\', '_');
		return namespace + "_" + path;
	}
}
