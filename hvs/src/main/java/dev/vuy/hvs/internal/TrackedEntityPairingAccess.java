/*
 * Implemented by ChunkMapTrackedEntityMixin; ChunkMapMixin calls it to force a player pairing.
 */
package dev.vuy.hvs.internal;

import net.minecraft.server.level.ServerPlayer;

public interface TrackedEntityPairingAccess {
    void hvs$forceFullPairing(ServerPlayer player);
}
