/*
 * Hooks ChunkMap's per-entity tracker so that, when the runtime asks, a rider's controlled vehicle
 * stays paired with that player whatever vanilla's own visibility check in updatePlayer would
 * decide. It also exposes a forced full pairing that ChunkMapMixin calls when repairing.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.internal.TrackedEntityPairingAccess;
import dev.vuy.hvs.runtime.HvsRuntime;

import java.util.Set;

import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class ChunkMapTrackedEntityMixin implements TrackedEntityPairingAccess {
    @Shadow
    @Final
    private Entity entity;

    @Shadow
    @Final
    private ServerEntity serverEntity;

    @Shadow
    @Final
    private Set<ServerGamePacketListenerImpl> seenBy;

    @Inject(method = "updatePlayer", at = @At("HEAD"), cancellable = true)
    private void hvs$pinRidersOwnControlledVehicle(
            ServerPlayer player,
            CallbackInfo callback
    ) {
        if (!HvsRuntime.INSTANCE.shouldPinControlledVehicleTracking(player, entity)) {
            return;
        }
        // Set.add returns true only for a new connection, so addPairing and the repair record run
        // once per player rather than on every update.
        if (seenBy.add(player.connection)) {
            serverEntity.addPairing(player);
            HvsRuntime.INSTANCE.recordControlledVehicleRepairedPairing(player, entity);
        }
        // Cancelling skips vanilla updatePlayer for this pinned case, so vanilla cannot drop the
        // player from seenBy.
        callback.cancel();
    }

    @Override
    public void hvs$forceFullPairing(ServerPlayer player) {
        // Unlike the pin, this pairs even when the connection is already in seenBy, resending the
        // full entity state.
        seenBy.add(player.connection);
        serverEntity.addPairing(player);
    }
}
