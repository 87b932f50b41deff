// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class DimensionType {
    /** {@code <world>/dimensions/<namespace>/<path>}, for every dimension, the overworld too. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldRoot) {
        return worldRoot.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
