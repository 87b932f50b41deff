/*
 * Parses command-line options, boots the game's registries and builds a WorldTrim.Context for one
 * dimension of a server's world, then runs the trim and prints its summary. Settings come from the
 * server's config folder, with only the mode replaced by the command-line choice. Player region
 * data is gathered from the players data folder, and the world spawn is added when it lies in the
 * chosen dimension. The world folder is located through server.properties. In trash mode the run
 * happens only while a lock is held on session.lock.
 */
package dev.vuy.hvs.trim;

import dev.vuy.hvs.surface.SurfaceStoragePaths;

import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import net.minecraft.SharedConstants;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/**
 * Runs a {@link WorldTrim} against a server's world directory from a plain {@code main}.
 *
 * <p>By default it only reports ({@link WorldTrimSettings.Mode#REPORT}). With {@code --trash}
 * it moves files, but only while it can take the world's {@code session.lock}; otherwise it
 * exits with status 3.
 */
public final class WorldTrimDryRunMain {
    private WorldTrimDryRunMain() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("usage: <server folder> [--dimension id] [--out folder] [--trash]");
            System.exit(2);
        }
        Path server = Path.of(args[0]).toAbsolutePath().normalize();
        String dimensionId = "minecraft:overworld";
        Path out = Path.of(System.getProperty("java.io.tmpdir"), "hvs-world-trim-dryrun");
        boolean trash = false;
        // Each value flag consumes the following argument by advancing i, so for --out x the loop
        // skips x on its next pass. An unknown token stops the program with
        // IllegalArgumentException.
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--dimension" -> dimensionId = args[++i];
                case "--out" -> out = Path.of(args[++i]).toAbsolutePath().normalize();
                case "--trash" -> trash = true;
                default -> throw new IllegalArgumentException("unknown argument " + args[i]);
            }
        }

        // Version detection and bootstrap run before the registry-backed calls below: Identifier
        // parsing, dimension keys and EntityNature.fromRegistry.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        List<String> problems = new ArrayList<>();
        WorldTrimSettings fileSettings = WorldTrimSettings.load(server.resolve("config"), problems, false);
        problems.forEach(problem -> System.out.println("settings: " + problem));
        // The configured settings, with the mode taken from the command line.
        WorldTrimSettings settings = new WorldTrimSettings(
                trash ? WorldTrimSettings.Mode.TRASH : WorldTrimSettings.Mode.REPORT,
                fileSettings.integratedServer(),
                fileSettings.dimensions(),
                fileSettings.visitedTicks(),
                fileSettings.visitedBufferRegions(),
                fileSettings.playerBufferRegions(),
                fileSettings.minAgeDays(),
                fileSettings.trashRetentionDays(),
                fileSettings.ignoredEntities(),
                fileSettings.keepAreas());

        Path world = server.resolve(levelName(server));
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(dimensionId));
        Path dimensionDir = DimensionType.getStorageFolder(dimension, world);
        String storageName = SurfaceStoragePaths.dimensionStorageName(dimension);

        System.out.println("world " + world + "\ndimension " + dimensionId
                + " at " + dimensionDir + "\nwriting to " + out);

        // The world spawn, if it lies in this dimension, counts as an extra player position.
        List<int[]> extra = new ArrayList<>();
        CompoundTag level = NbtIo.readCompressed(world.resolve("level.dat"), NbtAccounter.unlimitedHeap());
        CompoundTag spawn = level.getCompoundOrEmpty("Data").getCompoundOrEmpty("spawn");
        int[] spawnPos = spawn.getIntArray("pos").orElse(null);
        // The spawn pos holds three ints, x, y and z; only x and z are kept, as a two-element
        // array. A spawn tag without a dimension counts as the overworld.
        if (spawnPos != null && spawnPos.length == 3
                && spawn.getStringOr("dimension", "minecraft:overworld").equals(dimensionId)) {
            extra.add(new int[] { spawnPos[0], spawnPos[2] });
        }

        // The worker count is half the available processors, clamped to the range 1 to 8: 12
        // processors give 6, 2 give 1 and 32 give 8.
        WorldTrim.Context context = new WorldTrim.Context(
                dimensionId,
                storageName,
                dimensionDir,
                out,
                server.resolve("hvs-cache").resolve("surface-region").resolve(storageName),
                WorldTrim.playerRegions(world.resolve("players").resolve("data"), dimensionId, extra),
                EntityNature.fromRegistry(),
                EntityNature.fingerprint(settings),
                settings,
                Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2)),
                System.currentTimeMillis(),
                true,
                System.out::println);

        // REPORT runs without the lock; --trash only while session.lock can be taken,
        // i.e. no other process holds the world open.
        if (!trash) {
            System.out.println(WorldTrim.run(context).summary());
            return;
        }
        Path lockFile = world.resolve("session.lock");
        FileLock lock;
        // CREATE makes session.lock if it is absent. tryLock returns null when another process
        // holds the lock and throws OverlappingFileLockException when this JVM already holds it,
        // and both cases end with a null lock. The lock lasts only as long as this channel, which
        // closes at the end of the block.
        try (FileChannel channel = FileChannel.open(
                lockFile,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE)) {
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException held) {
                lock = null;
            }
            if (lock == null) {
                System.out.println("refusing to move anything: " + lockFile
                        + " is held -- a server has this world open");
                // Exit status 3 marks a refused trash run, distinct from status 2 for missing
                // arguments.
                System.exit(3);
            }
            try {
                System.out.println(WorldTrim.run(context).summary());
            } finally {
                // The lock is released in finally so that it is dropped even when the trim run
                // throws.
                lock.release();
            }
        }
    }

    /**
     * Returns the level-name property with surrounding whitespace trimmed. It falls back to world
     * when server.properties is absent or lacks the key. A value of " survival " resolves the
     * world folder to server/survival.
     */
    private static String levelName(Path server) throws IOException {
        Path properties = server.resolve("server.properties");
        if (!Files.isRegularFile(properties)) {
            return "world";
        }
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        return p.getProperty("level-name", "world").trim();
    }
}
