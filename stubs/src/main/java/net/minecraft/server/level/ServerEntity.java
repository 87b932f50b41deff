// Stand-in for the game's class of this name: an entity's pairing with the players that see it.
// Pairing packets are placeholders: the stand-in sends none.
package net.minecraft.server.level;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;
    private final int updateInterval;
    private final boolean trackDelta;
    private final Synchronizer synchronizer;

    public ServerEntity(ServerLevel level, Entity entity, int updateInterval, boolean trackDelta,
            Synchronizer synchronizer) {
        this.level = level;
        this.entity = entity;
        this.updateInterval = updateInterval;
        this.trackDelta = trackDelta;
        this.synchronizer = synchronizer;
    }

    /**
     * Empty here; the game's version also calls the entity's startSeenByPlayer hook.
     */
    public void addPairing(ServerPlayer player) {
    }

    /**
     * Empty; the game's version calls the entity's stopSeenByPlayer.
     */
    public void removePairing(ServerPlayer player) {
    }

    public interface Synchronizer {
        void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet);

        void sendToTrackingPlayersFiltered(Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> players);
    }
}
