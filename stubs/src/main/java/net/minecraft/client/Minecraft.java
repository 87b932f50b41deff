// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.resources.model.ModelManager;

/**
 * The client: a game folder, the level, the local player and the connection, which the host sets. Tasks given to
 * {@link #execute} from another thread wait until the host calls {@link #runAllTasks()} on the client thread (the
 * one that created this client).
 */
public class Minecraft {
    private static volatile Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    public final Gui gui;
    public Screen screen;
    public ClientLevel level;
    public LocalPlayer player;
    private final Window window = new Window(854, 480, 2);
    private final AtlasManager atlasManager = new AtlasManager();
    private final ModelManager modelManager = new ModelManager(atlasManager);
    private final BlockColors blockColors = new BlockColors();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private volatile ClientPacketListener connection;
    private boolean singleplayerServer;
    private int fps = 60;
    private long frameTimeNs = 16_666_666L;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        instance = this;
    }

    /** The client, or null when none was created (tools and self-tests). */
    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer;
    }

    public void setSingleplayerServer(boolean singleplayerServer) {
        this.singleplayerServer = singleplayerServer;
    }

    public int getFps() {
        return fps;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    public double getGpuUtilization() {
        return 0.0D;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs the task now on the client thread, else queues it for {@link #runAllTasks()}. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
