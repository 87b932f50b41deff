// Stand-in for the game's class of this name: the players on the server and the view distance;
// only the members this mod calls, and those the host joins players with (a joining player starts
// where its player file puts it, else at the world spawn).
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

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

    /**
     * Adds the player to the list and to its level: where its player file {@code <world>/players/data/<uuid>.dat}
     * puts it (Pos, Dimension), else at the world spawn.
     */
    public void placeNewPlayer(ServerPlayer player) {
        LevelData.RespawnData spawn = server.getWorldData().overworldData().getRespawnData();
        ServerLevel level = server.getLevel(spawn.dimension());
        Vec3 pos = new Vec3(spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5);
        Path file = server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getUUID() + ".dat");
        if (Files.isRegularFile(file)) {
            CompoundTag saved;
            try {
                saved = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            ListTag at = saved.getListOrEmpty("Pos");
            if (at.size() == 3) {
                pos = new Vec3(at.getDoubleOr(0, 0.0), at.getDoubleOr(1, 0.0), at.getDoubleOr(2, 0.0));
                level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                        Identifier.parse(saved.getStringOr("Dimension", "minecraft:overworld"))));
            }
        }
        level = level == null ? server.overworld() : level;
        player.setPos(pos.x, pos.y, pos.z);
        players.add(player);
        // The game also sends the login and world packets to the joining player here; this stub
        // sends none.
        level.addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        // The game saves the player's data before removing it; this stub writes nothing, so
        // placeNewPlayer only finds player files written elsewhere.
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
        // The game also sends every player the new chunk radius; here only each level's distance
        // manager is told.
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
