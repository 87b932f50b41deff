// Stand-in for the game's class of this name: a player on the server, its connection and view;
// the mod's mixin wraps doTick.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player implements CommandSource {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView view) {
        this.chunkTrackingView = view;
    }

    /** The level's entity loop ticks nothing of a player; its connection calls doTick. */
    @Override
    public void tick() {
    }

    /** The player's own tick, run once per server tick; its position comes from its client. */
    public void doTick() {
        tickCount++;
    }

    /** Placeholder: the message goes to standard output. */
    public void sendSystemMessage(Component message, boolean overlay) {
        System.out.println("[" + getGameProfile().name() + (overlay ? " actionbar] " : "] ") + message.getString());
    }

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** A source for commands the player types, with the given permission level. */
    public CommandSourceStack createCommandSourceStack(int permissionLevel) {
        return new CommandSourceStack(this, position(), level(), permissionLevel, server, this);
    }
}
