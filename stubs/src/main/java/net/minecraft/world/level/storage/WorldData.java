// Stand-in for the game's interface of this name: only the members this mod calls.
package net.minecraft.world.level.storage;

public interface WorldData {
    LevelData overworldData();
}
