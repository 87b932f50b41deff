/*
 * Hooks the server chunk map so that entities the runtime asks to hold keep their tracking entry
 * when vanilla would remove it, and the matching later re-add of that id is swallowed. It also
 * lets the runtime mark a player as skipped for chunk loading, and reports chunks inside a
 * player's tracking view as tracked while vanilla chunk sending is suppressed. hvs$heldTracked
 * links removeEntity and addEntity: an id enters it only when a removal is cancelled. It leaves on
 * the matching add, or on a later removal the runtime does not hold.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.internal.ChunkMapEntityTrackingAccess;
import dev.vuy.hvs.internal.TrackedEntityPairingAccess;
import dev.vuy.hvs.runtime.HvsRuntime;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.function.Predicate;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin implements ChunkMapEntityTrackingAccess {
    @Shadow
    @Final
    private Int2ObjectMap<?> entityMap;

    /**
     * Its three send methods drop every packet. The throwaway ServerEntity built in
     * hvs$repairEntityPairing uses it, so any broadcast that entity makes through its synchronizer
     * goes nowhere.
     */
    @Unique
    private static final ServerEntity.Synchronizer HVS_NO_OP_SYNCHRONIZER = new ServerEntity.Synchronizer() {
        @Override
        public void sendToTrackingPlayers(Packet<? super ClientGamePacketListener> packet) {}

        @Override
        public void sendToTrackingPlayersAndSelf(Packet<? super ClientGamePacketListener> packet) {}

        @Override
        public void sendToTrackingPlayersFiltered(
                Packet<? super ClientGamePacketListener> packet,
                Predicate<ServerPlayer> players
        ) {}
    };

    /**
     * Ids whose removal was cancelled while entityMap still had them. hvs$rejoinHeldVehicle checks
     * this set so the matching re-add does not register the entity a second time.
     */
    @Unique
    private final IntOpenHashSet hvs$heldTracked = new IntOpenHashSet();

    @Inject(method = "removeEntity", at = @At("HEAD"), cancellable = true)
    private void hvs$holdPilotsVehicleTracking(Entity entity, CallbackInfo callback) {
        // Entities the runtime does not hold are removed normally, and any earlier hold on their
        // id is forgotten.
        if (!HvsRuntime.INSTANCE.shouldHoldTrackedVehicle(entity)) {
            hvs$heldTracked.remove(entity.getId());
            return;
        }
        // There is no tracking entry to keep, so vanilla removal runs and the id is not marked
        // held.
        if (!entityMap.containsKey(entity.getId())) {
            return;
        }
        hvs$heldTracked.add(entity.getId());
        HvsRuntime.INSTANCE.recordHeldTrackedVehicle(entity);
        // Cancelling at HEAD skips vanilla removeEntity entirely, so the entry stays in entityMap.
        callback.cancel();
    }

    @Inject(method = "addEntity", at = @At("HEAD"), cancellable = true)
    private void hvs$rejoinHeldVehicle(Entity entity, CallbackInfo callback) {
        // The add is cancelled only when the entry is still present and the id was held. remove()
        // both tests and clears the hold, so each hold swallows at most one add. If the entry is
        // gone, the short-circuit leaves the id in the set and vanilla add runs.
        if (entityMap.containsKey(entity.getId())
                && hvs$heldTracked.remove(entity.getId())) {
            callback.cancel();
        }
    }

    @Inject(method = "skipPlayer", at = @At("RETURN"), cancellable = true)
    private void hvs$skipPlayerChunksAtAltitude(
            ServerPlayer player,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // This only turns a vanilla false into true. A player vanilla already skips stays skipped.
        if (!callback.getReturnValueZ()
                && HvsRuntime.INSTANCE.shouldSkipPlayerChunkLoading(player)) {
            callback.setReturnValue(true);
        }
    }

    /**
     * While vanilla chunk sending is suppressed for the player, reports every chunk inside its
     * tracking view as tracked, so entity tracking does not depend on vanilla terrain delivery.
     */
    @Inject(method = "isChunkTracked", at = @At("HEAD"), cancellable = true)
    private void hvs$keepEntityTrackingIndependentOfTerrainPending(
            ServerPlayer player,
            int chunkX,
            int chunkZ,
            CallbackInfoReturnable<Boolean> callback
    ) {
        if (!HvsRuntime.INSTANCE.shouldSuppressVanillaChunks(player)) {
            return;
        }

        // Chunks outside the view fall through to the vanilla check instead of being reported
        // untracked.
        if (player.getChunkTrackingView().contains(chunkX, chunkZ)) {
            callback.setReturnValue(true);
        }
    }

    @Override
    public RepairResult hvs$repairEntityPairing(ServerPlayer player, Entity entity) {
        // Missing, removed, or cross-level entities cannot be paired here.
        if (player == null || entity == null || entity.isRemoved() || entity.level() != player.level()) {
            return RepairResult.UNAVAILABLE;
        }
        Object tracked = entityMap.get(entity.getId());
        // When the chunk map tracks the entity, its TrackedEntity adds the player to seenBy and
        // pairs, so the player keeps receiving that entry's later updates.
        if (tracked instanceof TrackedEntityPairingAccess access) {
            access.hvs$forceFullPairing(player);
            return RepairResult.TRACKED_PAIRING;
        }
        // Otherwise a throwaway ServerEntity, built from the type's update interval and delta
        // setting, sends the pairing once. It is not stored, so no later updates follow from it.
        ServerEntity directPairing = new ServerEntity(
                player.level(),
                entity,
                entity.getType().updateInterval(),
                entity.getType().trackDeltas(),
                HVS_NO_OP_SYNCHRONIZER
        );
        directPairing.addPairing(player);
        return RepairResult.DIRECT_PAIRING;
    }

    @Override
    public boolean hvs$isEntityTracked(int entityId) {
        return entityMap.containsKey(entityId);
    }
}
