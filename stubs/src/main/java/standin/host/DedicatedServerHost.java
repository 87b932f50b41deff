// Stand-in host (not part of the game): the dedicated server. It makes the world folder named by server.properties,
// creates the stand-in MinecraftServer (overworld, nether, end), fires command registration and the lifecycle events,
// ticks 20 times a second on the server thread, and runs a console: each stdin line is a command dispatched from the
// server's own source (full permission), whose answers are printed. Host words: "stop", "stall <seconds>" (holds the
// server thread inside a tick).
package standin.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.phys.Vec3;

public final class DedicatedServerHost {
    private static final long TICK_NANOS = 50_000_000L;
    private static volatile boolean crashed;

    private final MinecraftServer server;
    private final CommandSourceStack console;
    private final Queue<String> consoleInput = new ConcurrentLinkedQueue<>();
    private volatile boolean stopRequested;

    private DedicatedServerHost(MinecraftServer server) {
        this.server = server;
        BlockPos spawn = server.getWorldData().overworldData().getRespawnData().pos();
        // The position here is the centre of the spawn block, whereas the game's console source
        // sits at the block's lower corner.
        this.console = new CommandSourceStack(message -> System.out.println(message.getString()),
                new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5), server.overworld(),
                Commands.LEVEL_OWNERS, server, null);
    }

    public static void run(Path gameDir) throws Exception {
        Path worldDir = gameDir.resolve(levelName(gameDir));
        Files.createDirectories(worldDir);
        CountDownLatch started = new CountDownLatch(1);
        DedicatedServerHost[] host = new DedicatedServerHost[1];
        Thread serverThread = new Thread(() -> {
            try {
                MinecraftServer server = new MinecraftServer(gameDir, worldDir, true, ChunkGenerator.FLAT);
                server.setServerThread(Thread.currentThread());
                host[0] = new DedicatedServerHost(server);
                // Typed commands run inside a tick, after the mods' start-tick listeners, as the game's console does.
                ServerTickEvents.START_SERVER_TICK.register(s -> host[0].handleConsoleInput());
                CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                        new CommandBuildContext() {
                        }, Commands.CommandSelection.DEDICATED);
                server.startServer();
                System.out.println("[host] server started: world " + worldDir + "; type commands, \"stop\" to stop");
                started.countDown();
                host[0].tickLoop();
            } catch (Throwable failure) {
                crashed = true;
                System.out.println("[host] server crashed: " + failure);
                failure.printStackTrace(System.out);
            } finally {
                started.countDown();
            }
        }, "Server thread");
        serverThread.start();
        started.await();
        if (host[0] != null) {
            Thread console = new Thread(host[0]::readConsole, "Server console handler");
            console.setDaemon(true);
            console.start();
        }
        serverThread.join();
        System.out.println("[host] server stopped");
        System.exit(crashed ? 1 : 0);
    }

    /** The world folder name from server.properties, which is written with level-name=world when missing. */
    private static String levelName(Path gameDir) throws Exception {
        Path file = gameDir.resolve("server.properties");
        Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        // Only level-name is written here, whereas the game's server writes its full set of
        // default properties.
        if (properties.getProperty("level-name") == null) {
            properties.setProperty("level-name", "world");
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                properties.store(writer, "Minecraft server properties");
            }
        }
        return properties.getProperty("level-name");
    }

    private void tickLoop() {
        long next = System.nanoTime();
        try {
            while (!stopRequested) {
                server.tickServer();
                next += TICK_NANOS;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                } else if (wait < -40 * TICK_NANOS) {
                    next = System.nanoTime();
                }
            }
        } catch (Throwable failure) {
            crashed = true;
            System.out.println("[host] server tick failed: " + failure);
            failure.printStackTrace(System.out);
        }
        server.stopServer();
    }

    /** Reads commands from stdin until "stop" or the end of input; each runs on the server thread. */
    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!stopRequested && (line = readLine(in)) != null) {
            String command = line.trim();
            if (command.startsWith("/")) {
                command = command.substring(1);
            }
            if (command.equals("stop")) {
                break;
            }
            if (!command.isEmpty()) {
                consoleInput.add(command);
            }
        }
        // End of input also stops the server here, whereas the game's console reader just ends its
        // loop.
        consoleInput.add("stop");
    }

    private static String readLine(BufferedReader in) {
        try {
            return in.readLine();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private void handleConsoleInput() {
        String command;
        while (!stopRequested && (command = consoleInput.poll()) != null) {
            runCommand(command);
        }
    }

    private void runCommand(String command) {
        // stop and stall never reach the dispatcher because the host handles them itself, whereas
        // the game's stop is a registered command.
        if (command.equals("stop")) {
            System.out.println("[host] stopping the server");
            stopRequested = true;
            return;
        }
        if (command.startsWith("stall ")) {
            long seconds = Long.parseLong(command.substring(6).trim());
            System.out.println("[host] holding the server thread for " + seconds + " s");
            try {
                Thread.sleep(seconds * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        try {
            server.getCommands().getDispatcher().execute(command, console);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace(System.out);
        }
    }
}
