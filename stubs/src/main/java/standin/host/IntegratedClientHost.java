// Stand-in host (not part of the game): the client mode, as in singleplayer. This thread becomes the client: it makes
// the stand-in Minecraft, calls the mods' client entrypoints and the resource reload, starts an in-process server
// on its own thread and joins it with one local player over two netty pipelines (EmbeddedChannel per side, frames
// moved between them; the server handles the client's packets between its ticks). Server and client tick in lockstep,
// 20 times a second, except that while "stall" holds the server thread the client goes on ticking and its packets
// queue up. After each client tick a frame is drawn (placeholder GPU). Entities move through their level's block
// collisions; the player (or the vehicle it rides) moves on its client, which sends the position to the server.
// Console lines are the player's commands (as an operator) or host words: "velocity <x> <y> <z>" (blocks per
// second), "pos <x> <y> <z>", "ride" (seats the player on a plain vehicle), "key F9", "overlay" (prints the last
// frame's GUI text), "client" (prints what the client holds), "stall <seconds>", "quit" (or "stop").
package standin.host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelTerrainRenderContext;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.CompressionDecoder;
import net.minecraft.network.CompressionEncoder;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketDecoder;
import net.minecraft.network.PacketEncoder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class IntegratedClientHost {
    private static final long TICK_NANOS = 50_000_000L;
    private static final int COMPRESSION_THRESHOLD = 256;
    private static final GameProfile PROFILE = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");

    private final Minecraft client;
    private final ConcurrentLinkedQueue<String> hands = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<String> clientInput = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Long> stalls = new ConcurrentLinkedQueue<>();
    private final Semaphore serverTicked = new Semaphore(0);
    private final Semaphore clientTicked = new Semaphore(0);
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final ChunkSectionsToRender sections = new ChunkSectionsToRender(
            com.mojang.blaze3d.textures.GpuTextureView.placeholder(1024, 1024));
    private MinecraftServer server;
    private Thread serverThread;
    private ServerPlayer serverPlayer;
    private ServerGamePacketListenerImpl serverHandler;
    private HostConnection serverConnection;
    private HostConnection clientConnection;
    private volatile Vec3 velocity = Vec3.ZERO;
    private long lastTickEnd;
    private volatile boolean stopRequested;
    private volatile boolean crashed;
    private int chatShown;

    private IntegratedClientHost(Minecraft client) {
        this.client = client;
    }

    public static void run(Path gameDir) throws Exception {
        Minecraft client = new Minecraft(gameDir.toFile());
        client.setSingleplayerServer(true);
        for (String name : Launcher.entrypoints("client")) {
            ((ClientModInitializer) GameHost.newInstance(name)).onInitializeClient();
        }
        Launcher.reportMixins();
        ResourceLoader.get(PackType.CLIENT_RESOURCES).reload();
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(client);
        IntegratedClientHost host = new IntegratedClientHost(client);
        try {
            host.start(gameDir);
            host.clientLoop();
        } catch (Throwable failure) {
            host.crashed = true;
            System.out.println("[host] client crashed: " + failure);
            failure.printStackTrace(System.out);
        }
        host.stopRequested = true;
        host.serverTicked.release();
        if (host.serverThread != null) {
            host.serverThread.join();
        }
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
        System.out.println("[host] client stopped");
        System.exit(host.crashed ? 1 : 0);
    }

    private void start(Path gameDir) throws Exception {
        Properties properties = new Properties();
        if (Files.exists(gameDir.resolve("server.properties"))) {
            try (Reader reader = Files.newBufferedReader(gameDir.resolve("server.properties"), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        Path worldDir = gameDir.resolve(properties.getProperty("level-name", "world"));
        Files.createDirectories(worldDir);
        CompletableFuture<Void> joined = new CompletableFuture<>();
        serverThread = new Thread(() -> {
            try {
                server = new MinecraftServer(gameDir, worldDir, false, ChunkGenerator.FLAT);
                server.setServerThread(Thread.currentThread());
                ServerTickEvents.START_SERVER_TICK.register(s -> {
                    for (Long seconds; (seconds = stalls.poll()) != null; ) {
                        stall(seconds);
                    }
                });
                CommandRegistrationCallback.EVENT.invoker().register(server.getCommands().getDispatcher(),
                        new CommandBuildContext() {
                        }, Commands.CommandSelection.INTEGRATED);
                server.startServer();
                joinServer();
                joined.complete(null);
                serverLoop();
            } catch (Throwable failure) {
                crashed = true;
                joined.completeExceptionally(failure);
                System.out.println("[host] server crashed: " + failure);
                failure.printStackTrace(System.out);
            } finally {
                stopRequested = true;
                clientTicked.release();
            }
        }, "Server thread");
        serverThread.start();
        joined.get();
        joinClient();
        Thread console = new Thread(this::readConsole, "Client console handler");
        console.setDaemon(true);
        console.start();
        System.out.println("[host] client joined: world " + worldDir + "; type commands or host words, \"quit\" to stop");
    }

    /** Server thread: the player's connection, listener and place in the world; the server's join event. */
    private void joinServer() {
        serverConnection = new HostConnection();
        clientConnection = new HostConnection();
        serverConnection.peer = clientConnection;
        clientConnection.peer = serverConnection;
        new EmbeddedChannel(new CompressionDecoder(COMPRESSION_THRESHOLD), new CompressionEncoder(COMPRESSION_THRESHOLD),
                new PacketDecoder<>(GameProtocols.SERVERBOUND), new PacketEncoder<>(GameProtocols.CLIENTBOUND), serverConnection);
        new EmbeddedChannel(new CompressionDecoder(COMPRESSION_THRESHOLD), new CompressionEncoder(COMPRESSION_THRESHOLD),
                new PacketDecoder<>(GameProtocols.CLIENTBOUND), new PacketEncoder<>(GameProtocols.SERVERBOUND), clientConnection);
        serverPlayer = new ServerPlayer(server, server.overworld(), PROFILE);
        serverHandler = new ServerGamePacketListenerImpl(server, serverConnection, serverPlayer);
        ServerPlayNetworking.declareClientChannels(serverHandler, ClientPlayNetworking.getGlobalReceivers());
        // The player list puts the player where its player file says, else at the world spawn.
        server.getPlayerList().placeNewPlayer(serverPlayer);
        serverHandler.send(new ClientboundInitializeBorderPacket(serverPlayer.level().getWorldBorder()));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(serverHandler, ServerPlayNetworking.getSender(serverHandler), server);
    }

    /** Client thread: the level, the local player, the client listener; the client's join event. */
    private void joinClient() {
        ServerLevel serverLevel = serverPlayer.level();
        ClientLevel level = new ClientLevel(serverLevel.dimension(), serverLevel.getMinY(), serverLevel.getHeight());
        LocalPlayer player = new LocalPlayer(level, PROFILE);
        player.setId(serverPlayer.getId());
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        level.addEntity(player);
        HostClientListener listener = new HostClientListener(client, clientConnection);
        clientConnection.setListener(listener);
        ClientPlayNetworking.setServerChannels(ServerPlayNetworking.getGlobalReceivers());
        client.level = level;
        client.player = player;
        client.setConnection(listener);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {
            @Override
            public Packet<?> createPacket(net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
                return ClientPlayNetworking.createC2SPacket(payload);
            }

            @Override
            public void sendPacket(Packet<?> packet) {
                listener.send(packet);
            }
        }, client);
    }

    private void serverLoop() throws InterruptedException {
        long next = System.nanoTime();
        lastTickEnd = next;
        while (!stopRequested) {
            // The client's packets are handled between ticks, as the game's server does while it waits for the next.
            pump(clientConnection);
            serverPlayer.setDeltaMovement(velocity);
            serverPlayer.getRootVehicle().setDeltaMovement(velocity);
            server.tickServer();
            lastTickEnd = System.nanoTime();
            // The client ticks once per server tick, so that each tick's move reaches the server in the next one.
            serverTicked.release();
            clientTicked.tryAcquire(5, TimeUnit.SECONDS);
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            } else if (wait < -40 * TICK_NANOS) {
                next = System.nanoTime();
            }
        }
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(serverHandler, server);
        ServerPlayNetworking.forget(serverHandler);
        server.getPlayerList().remove(serverPlayer);
        server.stopServer();
        System.out.println("[host] server stopped");
    }

    private void clientLoop() throws InterruptedException {
        while (!stopRequested) {
            if (!serverTicked.tryAcquire(100, TimeUnit.MILLISECONDS)) {
                continue;
            }
            try {
                // The player's hands act before the tick's move; what prints the client's state comes after the frame.
                for (String line; (line = hands.poll()) != null; ) {
                    hostWord(line);
                }
                clientTick();
                renderFrame();
                for (String line; (line = clientInput.poll()) != null; ) {
                    hostWord(line);
                }
            } finally {
                clientTicked.release();
            }
        }
        ClientPacketListener listener = client.getConnection();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(listener, client);
        client.setConnection(null);
        client.player = null;
        client.level = null;
    }

    private void clientTick() {
        pump(serverConnection);
        client.runAllTasks();
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(client);
        LocalPlayer player = client.player;
        // The player, or the vehicle it rides, moves by the typed velocity in its tick; a rider sits on its vehicle.
        Entity controlled = player.getRootVehicle();
        player.setDeltaMovement(Vec3.ZERO);
        controlled.setDeltaMovement(velocity);
        for (Entity entity : client.level.entitiesForRendering()) {
            if (client.level.isTickingEntity(entity) && entity.getVehicle() == null) {
                client.level.tickNonPassenger(entity);
            }
        }
        if (controlled != player) {
            clientConnection.send(new ServerboundMoveVehiclePacket(controlled.position(), controlled.getYRot(),
                    controlled.getXRot(), controlled.onGround()));
        }
        clientConnection.send(new ServerboundMovePlayerPacket(player.getX(), player.getY(), player.getZ(),
                player.getYRot(), player.getXRot(), player.onGround()));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runAllTasks();
        for (; chatShown < player.systemMessages().size(); chatShown++) {
            System.out.println("[chat] " + player.systemMessages().get(chatShown).getString());
        }
    }

    /** One frame: camera, fog, terrain and submits through the render events, entity culling, the GUI. */
    private void renderFrame() {
        client.gameRenderer.mainCamera().update(DeltaTracker.ONE);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = client.gameRenderer.mainCamera().position();
        // The camera turned as the player looks: the view looks along -z, the player at yaw 0 along +z, pitch down.
        state.cameraRenderState.viewRotationMatrix = new Matrix4f().rotateX((float) Math.toRadians(client.player.getXRot()))
                .rotateY((float) Math.toRadians(client.player.getYRot() + 180.0F));
        state.cameraRenderState.cullFrustum = new Frustum(state.cameraRenderState.viewRotationMatrix,
                new Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 4096.0F));
        state.cameraRenderState.cullFrustum.prepare(state.cameraRenderState.pos.x, state.cameraRenderState.pos.y,
                state.cameraRenderState.pos.z);
        fogRenderer.setupFog(client.gameRenderer.mainCamera(), client.options.getEffectiveRenderDistance(),
                DeltaTracker.ONE, 0.0F, client.level);
        LevelRenderEvents.AFTER_OPAQUE_TERRAIN.invoker().afterOpaqueTerrain(new LevelTerrainRenderContext() {
            @Override
            public LevelRenderer levelRenderer() {
                return levelRenderer;
            }

            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public ChunkSectionsToRender sectionsToRender() {
                return sections;
            }
        });
        com.mojang.blaze3d.vertex.PoseStack poseStack = new com.mojang.blaze3d.vertex.PoseStack();
        LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext() {
            @Override
            public LevelRenderState levelState() {
                return state;
            }

            @Override
            public com.mojang.blaze3d.vertex.PoseStack poseStack() {
                return poseStack;
            }

            @Override
            public SubmitNodeCollector submitNodeCollector() {
                return (pose, renderType, renderer) -> {
                };
            }
        });
        LevelExtractor extractor = new LevelExtractor(levelRenderer);
        for (Entity entity : client.level.entitiesForRendering()) {
            extractor.isEntityVisible(entity);
        }
        client.gui.extractRenderState(DeltaTracker.ONE, true, true);
    }

    /** Hands every frame the connection's channel wrote to the other side's channel. */
    private static void pump(HostConnection from) {
        if (from == null) {
            return;
        }
        java.util.List<ByteBuf> frames = new java.util.ArrayList<>();
        synchronized (from) {
            for (Object frame; (frame = ((EmbeddedChannel) from.channel()).readOutbound()) != null; ) {
                frames.add((ByteBuf) frame);
            }
        }
        synchronized (from.peer) {
            for (ByteBuf frame : frames) {
                ((EmbeddedChannel) from.peer.channel()).writeInbound(frame);
            }
        }
    }

    private void readConsole() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim().startsWith("/") ? line.trim().substring(1) : line.trim();
                if (command.equals("quit") || command.equals("stop")) {
                    break;
                }
                if (command.isEmpty()) {
                    continue;
                }
                String word = command.split(" ")[0];
                if (word.equals("stall")) {
                    stalls.add(Long.parseLong(command.substring(6).trim()));
                } else if (java.util.List.of("velocity", "pos", "key", "ride").contains(word)) {
                    hands.add(command);
                } else if (word.equals("overlay") || word.equals("client")) {
                    clientInput.add(command);
                } else {
                    server.execute(() -> runPlayerCommand(command));
                }
            }
        } catch (java.io.IOException ignored) {
            // Input ended.
        }
        System.out.println("[host] quitting");
        stopRequested = true;
    }

    /**
     * Server thread, inside a tick: holds it until the seconds have passed since the last tick ended. Meanwhile the
     * client still ticks 20 times a second (this thread gives it its turns); its packets wait in the connection.
     */
    private void stall(long seconds) {
        System.out.println("[host] holding the server thread for " + seconds + " s");
        long end = lastTickEnd + seconds * 1_000_000_000L;
        try {
            while (!stopRequested && end - System.nanoTime() > 0) {
                serverTicked.release();
                clientTicked.tryAcquire(5, TimeUnit.SECONDS);
                long wait = Math.min(TICK_NANOS, end - System.nanoTime());
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void runPlayerCommand(String command) {
        try {
            server.getCommands().getDispatcher().execute(command, serverPlayer.createCommandSourceStack(Commands.LEVEL_OWNERS));
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("An unexpected error occurred trying to execute that command: " + e);
            e.printStackTrace(System.out);
        }
    }

    /** Client thread: the player's hands. */
    private void hostWord(String line) {
        String[] parts = line.split("\\s+");
        LocalPlayer player = client.player;
        switch (parts[0]) {
            case "velocity" -> {
                velocity = new Vec3(Double.parseDouble(parts[1]) / 20.0, Double.parseDouble(parts[2]) / 20.0,
                        Double.parseDouble(parts[3]) / 20.0);
                System.out.println("[host] velocity " + velocity.x * 20.0 + " " + velocity.y * 20.0 + " " + velocity.z * 20.0 + " b/s");
            }
            case "pos" -> {
                double x = Double.parseDouble(parts[1]);
                double y = Double.parseDouble(parts[2]);
                double z = Double.parseDouble(parts[3]);
                player.getRootVehicle().setPos(x, y, z);
                server.execute(() -> {
                    Entity root = serverPlayer.getRootVehicle();
                    root.absSnapTo(x, y, z, root.getYRot(), root.getXRot());
                    serverPlayer.level().getChunkSource().move(serverPlayer);
                });
                System.out.println("[host] position " + x + " " + y + " " + z);
            }
            case "ride" -> server.execute(() -> {
                // Server thread: the vehicle joins the level with the player on it; then the client does the same
                // with its copy (what the game's add-entity and passengers packets do).
                if (serverPlayer.isPassenger()) {
                    System.out.println("[host] already riding");
                    return;
                }
                HostVehicle vehicle = new HostVehicle(serverPlayer.level());
                vehicle.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
                serverPlayer.level().addFreshEntity(vehicle);
                serverPlayer.startRiding(vehicle);
                client.execute(() -> {
                    HostVehicle copy = new HostVehicle(client.level);
                    copy.setId(vehicle.getId());
                    copy.setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
                    client.level.addEntity(copy);
                    client.player.startRiding(copy);
                    System.out.println("[host] riding " + copy);
                });
            });
            case "key" -> {
                int code = parts[1].equalsIgnoreCase("F9") ? 298 : Integer.parseInt(parts[1]);
                for (KeyMapping mapping : KeyMappingHelper.registered()) {
                    if (mapping.getDefaultKey() == code) {
                        mapping.click();
                        System.out.println("[host] pressed " + mapping.getName());
                    }
                }
            }
            case "overlay" -> {
                for (String text : client.gui.graphics().texts()) {
                    System.out.println("[overlay] " + text);
                }
                System.out.println("[host] overlay end");
            }
            default -> {
                WorldBorder border = client.level.getWorldBorder();
                System.out.println("[client] chunks " + client.level.getChunkSource().getLoadedChunksCount()
                        + " border X " + border.getMinX() + ".." + border.getMaxX() + " Z " + border.getMinZ() + ".."
                        + border.getMaxZ() + " position " + player.getX() + " " + player.getY() + " " + player.getZ());
            }
        }
    }

    /** A plain vehicle: its rider's client moves it; the server's copy goes where the rider's moves put it. */
    private static final class HostVehicle extends Entity {
        HostVehicle(Level level) {
            super(BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.withDefaultNamespace("minecart")), level);
        }

        @Override
        public void tick() {
            if (level().isClientSide() || getControllingPassenger() == null) {
                super.tick();
            } else {
                tickCount++;
            }
        }
    }

    /** A connection whose sends and frame moves do not interleave across threads. */
    private static final class HostConnection extends Connection {
        HostConnection peer;

        @Override
        public synchronized void send(Packet<?> packet) {
            super.send(packet);
        }
    }

    /** The client listener, with the chunk and border packets of the stand-in protocol. */
    private final class HostClientListener extends ClientPacketListener {
        HostClientListener(Minecraft minecraft, Connection connection) {
            super(minecraft, connection);
        }

        /**
         * The game's client listener builds its own chunk from the data and light the packet
         * carries; here the client level is handed the server level's LevelChunk object, so both
         * sides hold the same chunk, and a chunk the server no longer has loaded is skipped.
         */
        @Override
        public void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
            // The packet carries the position only: the chunk comes from the server's level (the server thread waits).
            LevelChunk chunk = serverPlayer.level().getChunkSource().getChunkNow(packet.getX(), packet.getZ());
            if (chunk != null) {
                client.level.getChunkSource().addChunk(chunk);
                client.level.onChunkLoaded(chunk.getPos());
            }
        }

        @Override
        public void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
            ChunkPos pos = packet.pos();
            LevelChunk chunk = client.level.getChunkSource().getChunk(pos.x(), pos.z(), ChunkStatus.FULL, false);
            if (chunk != null) {
                client.level.getChunkSource().drop(pos.x(), pos.z());
                client.level.unload(chunk);
            }
        }

        /**
         * The game's client listener also applies the packet's lerp time, absolute maximum size,
         * warning blocks and warning time; this one copies only the center and the size, so the
         * border snaps to its new size at once.
         */
        @Override
        public void handleInitializeBorder(ClientboundInitializeBorderPacket packet) {
            WorldBorder border = client.level.getWorldBorder();
            border.setCenter(packet.getNewCenterX(), packet.getNewCenterZ());
            border.setSize(packet.getNewSize());
        }
    }
}
