// Stand-in for the game's class of this name: the players on the server and the view distance;
// only the members this mod calls, and those the host joins players with.
package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Adds the player to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        player.level().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        player.level().removePlayerImmediately(player);
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        for (var level : server.getAllLevels()) {
            level.getChunkSource().chunkMap.getDistanceManager().setViewDistance(viewDistance);
        }
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) {
                player.connection.send(packet);
            }
        }
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.connection != null && player.level().dimension().equals(dimension)) {
                player.connection.send(packet);
            }
        }
    }
}
