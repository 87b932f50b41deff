// Stand-in for Fabric Loader's class of this name: only the members this mod calls, plus setters for the stand-in host.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * The loader as the mod sees it. The game folder is the working directory unless the host sets it; the
 * config folder is its config/; the host adds the mods it loads with {@link #addMod}.
 */
public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final ObjectShare objectShare = new ObjectShare();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();
    private volatile Path gameDir = Path.of("").toAbsolutePath();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public ObjectShare getObjectShare() {
        return objectShare;
    }

    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    /** Stand-in host: sets the game folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    /** Stand-in host: records a loaded mod. */
    public void addMod(String id, String version) {
        Version friendly = () -> version;
        ModMetadata metadata = new ModMetadata() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Version getVersion() {
                return friendly;
            }
        };
        mods.put(id, () -> metadata);
    }
}
