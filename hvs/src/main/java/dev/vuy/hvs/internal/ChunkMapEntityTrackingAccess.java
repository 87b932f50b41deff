/*
 * Implemented by ChunkMapMixin: resends an entity's pairing to a player and tests whether an
 * entity id is tracked. RepairResult reports which pairing path ran.
 */
package dev.vuy.hvs.internal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public interface ChunkMapEntityTrackingAccess {
    enum RepairResult {
        TRACKED_PAIRING,
        DIRECT_PAIRING,
        UNAVAILABLE;

        /**
         * Both the TRACKED_PAIRING and DIRECT_PAIRING paths send a full pairing. Only UNAVAILABLE
         * means nothing was sent.
         */
        public boolean fullPairingSent() {
            return this != UNAVAILABLE;
        }
    }

    RepairResult hvs$repairEntityPairing(ServerPlayer player, Entity entity);

    boolean hvs$isEntityTracked(int entityId);
}
