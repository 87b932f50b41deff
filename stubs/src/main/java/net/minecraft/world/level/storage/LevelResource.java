// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.storage;

/** A path inside the world folder. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("players/data");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "/" + id;
    }
}
