/*
 * Hooks the startup world trim into the server's starting event and runs it once per configured
 * dimension, logging each outcome. onServerStarting wraps trim so that any Throwable becomes one
 * warning and the server keeps starting. trim loads the settings, logs every settings problem, and
 * returns early when the mode is OFF, or when the server is integrated and integratedServer is
 * false. Values shared by all dimensions (game directory, world root, player data directory, world
 * spawn, entity predicate, fingerprint, thread count) are computed once before the loop. Each
 * dimension then gets its own WorldTrim.Context.
 */
package dev.vuy.hvs.trim;

import dev.vuy.hvs.HighVelocityStreamingMod;
import dev.vuy.hvs.surface.SurfaceStoragePaths;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Bootstrap side of the startup world trim. The trim itself runs in {@code SERVER_STARTING},
 * before the world opens.
 * <p>Every failure is caught: a world that cannot be trimmed simply starts untrimmed.
 */
public final class WorldTrimService {

    public static final WorldTrimService INSTANCE = new WorldTrimService();

    private WorldTrimService() {
    }

    public void register() {
        // Fires only if this is called before the server starts, because the trim runs inside
        // SERVER_STARTING.
        ServerLifecycleEvents.SERVER_STARTING.register(this::onServerStarting);
    }

    private void onServerStarting(MinecraftServer server) {
        try {
            trim(server);
        } catch (Throwable failure) {
            HighVelocityStreamingMod.LOGGER.warn("HVS world trim skipped; the world is untouched", failure);
        }
    }

    private void trim(MinecraftServer server) throws Exception {
        List<String> problems = new ArrayList<>();
        // Passing true writes the default file on first start. Bad values are reported through
        // problems and replaced by defaults, so a faulty file never throws here.
        WorldTrimSettings settings = WorldTrimSettings.load(
                FabricLoader.getInstance().getConfigDir(), problems, true);
        for (String problem : problems) {
            HighVelocityStreamingMod.LOGGER.warn("HVS world trim settings: {}", problem);
        }
        if (settings.mode() == WorldTrimSettings.Mode.OFF) {
            return;
        }
        // Integrated servers are only trimmed when the settings allow it.
        if (!server.isDedicatedServer() && !settings.integratedServer()) {
            return;
        }

        // Lower-case mode name, used only in log messages.
        String mode = settings.mode().name().toLowerCase(Locale.ROOT);
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Path worldRoot = server.getWorldPath(LevelResource.ROOT).normalize();
        Path playerData = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).normalize();
        LevelData.RespawnData spawn = server.getWorldData().overworldData().getRespawnData();
        Predicate<String> natural = EntityNature.fromRegistry();
        String fingerprint = EntityNature.fingerprint(settings);
        // Half the processors, clamped to 1..8. For example 16 processors give 8, 4 give 2, 1
        // gives 0 and is raised to 1, and 32 give 16 and are capped at 8.
        int threads = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));

        HighVelocityStreamingMod.LOGGER.info("HVS world trim ({}): checking {} before the world opens",
                mode, settings.dimensions());
        // Dimensions run one after another. An exception from any step leaves this loop, so later
        // dimensions are not trimmed on that start.
        for (String id : settings.dimensions()) {
            Identifier location = Identifier.tryParse(id);
            if (location == null) {
                HighVelocityStreamingMod.LOGGER.warn("HVS world trim: \"{}\" is not a dimension id", id);
                continue;
            }
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, location);
            String storageName = SurfaceStoragePaths.dimensionStorageName(dimension);

            List<int[]> extra = new ArrayList<>();
            // The world spawn only protects the dimension it lies in. Its block X and Z are passed
            // alongside the player positions.
            if (spawn.dimension().equals(dimension)) {
                extra.add(new int[]{spawn.pos().getX(), spawn.pos().getZ()});
            }
            Set<Long> players = WorldTrim.playerRegions(playerData, id, extra);

            WorldTrim.Context context = new WorldTrim.Context(
                    id,
                    storageName,
                    DimensionType.getStorageFolder(dimension, worldRoot),
                    gameDir.resolve("hvs-world-trim"),
                    gameDir.resolve("hvs-cache").resolve("surface-region").resolve(storageName),
                    players,
                    natural,
                    fingerprint,
                    settings,
                    threads,
                    System.currentTimeMillis(),
                    true,
                    message -> HighVelocityStreamingMod.LOGGER.warn(message));
            WorldTrim.Outcome outcome = WorldTrim.run(context);
            HighVelocityStreamingMod.LOGGER.info("HVS world trim ({}) {}", mode, outcome.summary());
        }
    }
}
