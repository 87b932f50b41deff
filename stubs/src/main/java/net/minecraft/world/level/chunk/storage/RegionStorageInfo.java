// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.storage;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Names one region storage: the level's name, its dimension and the kind of data ("chunk", "entities", "poi"). */
public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
