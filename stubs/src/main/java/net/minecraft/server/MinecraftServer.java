// Stand-in for the game's class of this name: a server with a game folder, a world folder (its
// spawn read from level.dat), the overworld, the nether and the end (chunks stored in their region
// files, flat ones where none is stored), a player list, a tick counter and a task queue run on the
// server thread. tickServer fires Fabric's tick events around the levels' ticks, as Fabric does in
// the game; startServer and stopServer fire the lifecycle events.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class MinecraftServer implements Executor, CommandSource {
    private final Path worldDirectory;
    private final boolean dedicated;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread = Thread.currentThread();
    private int tickCount;
    private final LevelData.RespawnData spawn;

    /** A server in {@code serverDirectory} whose world is {@code worldDirectory}; chunks not stored are made by {@code generator}. */
    public MinecraftServer(Path serverDirectory, Path worldDirectory, boolean dedicated, ChunkGenerator generator) {
        this.worldDirectory = worldDirectory;
        this.dedicated = dedicated;
        this.spawn = readSpawn(worldDirectory.resolve("level.dat"));
        addLevel(Level.OVERWORLD, -64, 384, generator);
        addLevel(Level.NETHER, 0, 256, generator);
        addLevel(Level.END, 0, 256, generator);
    }

    /** The world spawn from level.dat (Data, spawn: pos and dimension); without one (0, 64, 0) in the overworld. */
    private static LevelData.RespawnData readSpawn(Path levelDat) {
        CompoundTag spawn = new CompoundTag();
        if (Files.isRegularFile(levelDat)) {
            try {
                spawn = NbtIo.readCompressed(levelDat, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data")
                        .getCompoundOrEmpty("spawn");
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        int[] pos = spawn.getIntArray("pos").filter(xyz -> xyz.length == 3).orElse(new int[] {0, 64, 0});
        ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                Identifier.parse(spawn.getStringOr("dimension", "minecraft:overworld")));
        return new LevelData.RespawnData(dimension, new BlockPos(pos[0], pos[1], pos[2]), 0.0F, 0.0F);
    }

    private void addLevel(ResourceKey<Level> dimension, int minY, int height, ChunkGenerator generator) {
        Path regions = DimensionType.getStorageFolder(dimension, worldDirectory).resolve("region");
        levels.put(dimension, new ServerLevel(this, dimension, minY, height, generator, regions));
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public Commands getCommands() {
        return commands;
    }

    /** The console: answers go to standard output. */
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }

    /** A console source with every permission, at the world spawn. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos pos = spawn.pos();
        ServerLevel level = levels.getOrDefault(spawn.dimension(), overworld());
        return new CommandSourceStack(this, new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY(),
                pos.getZ() + 0.5), level, Commands.LEVEL_OWNERS, this, null);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.DEFAULT;
    }

    public WorldData getWorldData() {
        return () -> () -> spawn;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Makes the calling thread the server thread. */
    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues the task for the server thread; it runs at the next tick or runAllTasks. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public void startServer() {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : playerList.getPlayers()) {
            playerList.remove(player);
        }
        for (ServerLevel level : levels.values()) {
            try {
                level.getChunkSource().chunkMap.close();
            } catch (java.io.IOException ignored) {
                // Nothing was written through the storage.
            }
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /** One tick: queued tasks, the start-tick event, the levels, the players, the end-tick event. */
    public void tickServer() {
        runAllTasks();
        tickCount++;
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(this);
        for (ServerLevel level : levels.values()) {
            level.tick(() -> true);
        }
        for (ServerPlayer player : playerList.getPlayers()) {
            if (player.connection != null) {
                player.connection.tick();
            }
            player.doTick();
        }
        runAllTasks();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
