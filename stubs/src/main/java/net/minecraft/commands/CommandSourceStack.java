// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: where answers go, the permission level, the server, the level, the position and,
 * for a player, the player (null for the console).
 */
public class CommandSourceStack {
    private final CommandSource source;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final ServerPlayer player;

    public CommandSourceStack(CommandSource source, Vec3 position, ServerLevel level, int permissionLevel,
            MinecraftServer server, ServerPlayer player) {
        this.source = source;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.player = player;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Sends the message to this source; the game would also tell other operators when allowLogging is true. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        source.sendSystemMessage(message.get());
    }

    /** Sends the message in red. */
    public void sendFailure(Component message) {
        source.sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    /** The player, or null for a console source. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }
}
