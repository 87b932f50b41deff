/*
 * Changes how the server judges player and vehicle movement packets. Vanilla's three
 * move-too-quickly constants become the square of the runtime's per-player tolerance. For a player
 * controlling their own root vehicle, when the runtime asks to pin tracking, a vehicle packet may
 * be merged into a stall backlog and dropped, or applied directly when its swept path crosses
 * unloaded chunks; Vanilla's handling is skipped in both cases. hvs$applyStallResync later applies
 * the backlog and resets Vanilla's first and last good vehicle positions, so following packets are
 * judged from the snapped spot.
 */
package dev.vuy.hvs.mixin;

import dev.vuy.hvs.runtime.HvsRuntime;
import dev.vuy.hvs.runtime.HvsVehicleResync;
import dev.vuy.hvs.runtime.VehicleMoveColumns;
import dev.vuy.hvs.runtime.VehicleStallResync;

import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin implements HvsVehicleResync {
    @Shadow
    public ServerPlayer player;

    @Shadow
    private Entity lastVehicle;

    @Shadow
    private double vehicleFirstGoodX;

    @Shadow
    private double vehicleFirstGoodY;

    @Shadow
    private double vehicleFirstGoodZ;

    @Shadow
    private double vehicleLastGoodX;

    @Shadow
    private double vehicleLastGoodY;

    @Shadow
    private double vehicleLastGoodZ;

    @Shadow
    private boolean clientVehicleIsFloating;

    /**
     * Per-listener backlog of vehicle moves gathered during a stall window. handleMoveVehicle
     * offers to it and hvs$applyStallResync drains it.
     */
    @Unique
    private final VehicleStallResync.Backlog hvs$stallBacklog = new VehicleStallResync.Backlog();

    // Vanilla's squared "moved too quickly" thresholds are replaced by the square
    // of the per-packet move tolerance the runtime reports for this player.
    private double hvs$maxMoveSquared() {
        // Example: a tolerance of 40 blocks per packet gives 1,600, against Vanilla's vehicle
        // constant of 100, which is 10 blocks squared.
        double blocks = HvsRuntime.INSTANCE.moveToleranceBlocksPerPacket(player);
        return blocks * blocks;
    }

    @ModifyConstant(method = "handleMoveVehicle", constant = @Constant(doubleValue = 100.0))
    private double hvs$vehicleMoveTooQuicklyThreshold(double vanillaThreshold) {
        return hvs$maxMoveSquared();
    }

    @ModifyConstant(method = "handleMovePlayer", constant = @Constant(floatValue = 100.0f))
    private float hvs$playerMoveTooQuicklyThreshold(float vanillaThreshold) {
        // The result is narrowed to float because the constants replaced in handleMovePlayer are
        // floats.
        return (float) hvs$maxMoveSquared();
    }

    @ModifyConstant(method = "handleMovePlayer", constant = @Constant(floatValue = 300.0f))
    private float hvs$fallFlyingMoveTooQuicklyThreshold(float vanillaThreshold) {
        // The 300 constant named here for fall flying gets the same value as the 100 constant, so
        // gliding gets no extra headroom beyond the tolerance.
        return (float) hvs$maxMoveSquared();
    }

    /**
     * Runs before the getRootVehicle call in handleMoveVehicle. Cancelling drops the rest of
     * Vanilla's handling for the packet.
     */
    @Inject(
            method = "handleMoveVehicle",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerPlayer;getRootVehicle()Lnet/minecraft/world/entity/Entity;"
            ),
            cancellable = true
    )
    private void hvs$snapVehicleOverUngeneratedTerrain(ServerboundMoveVehiclePacket packet, CallbackInfo ci) {
        Entity vehicle = player.getRootVehicle();
        // Only a vehicle other than the player, driven by this player and equal to lastVehicle, is
        // handled here; anything else goes through Vanilla's path.
        if (vehicle == player || vehicle.getControllingPassenger() != player || vehicle != lastVehicle) {
            return;
        }
        if (!HvsRuntime.INSTANCE.shouldPinControlledVehicleTracking(player, vehicle)) {
            return;
        }

        Vec3 target = packet.position();
        double x = Mth.clamp(target.x(), -3.0E7, 3.0E7);
        double y = Mth.clamp(target.y(), -2.0E7, 2.0E7);
        double z = Mth.clamp(target.z(), -3.0E7, 3.0E7);
        // Coordinates that are not finite after clamping are left for Vanilla to deal with.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }

        // Displacement is measured from the first good position of this tick.
        double firstTickDeltaX = x - vehicleFirstGoodX;
        double firstTickDeltaY = y - vehicleFirstGoodY;
        double firstTickDeltaZ = z - vehicleFirstGoodZ;
        ServerLevel level = player.level();
        ServerChunkCache chunkProvider = level.getChunkSource();
        AABB box = vehicle.getBoundingBox();
        // The whole bounding box is moved to the target before the border test, so the entire box,
        // not only its position, must lie inside.
        boolean withinBorder = level.getWorldBorder()
                .isWithinBounds(box.move(x - vehicle.getX(), y - vehicle.getY(), z - vehicle.getZ()));

        if (HvsRuntime.INSTANCE.mergesStallBacklog(player)) {
            double displacement = Math.sqrt(
                    firstTickDeltaX * firstTickDeltaX
                            + firstTickDeltaY * firstTickDeltaY
                            + firstTickDeltaZ * firstTickDeltaZ
            );
            double allowance = HvsRuntime.INSTANCE.stallResyncAllowanceBlocks(player);
            long currentStall = HvsRuntime.INSTANCE.stallWindowId();
            // Read before offer, which may change the backlog's state. The saved value decides
            // whether a VANILLA verdict is reported.
            boolean abandonedBacklog = hvs$stallBacklog.abandoned(currentStall);
            VehicleStallResync.Verdict verdict = hvs$stallBacklog.offer(
                    currentStall,
                    true,
                    true,
                    displacement,
                    allowance,
                    withinBorder,
                    x,
                    y,
                    z,
                    Mth.wrapDegrees(packet.yRot()),
                    Mth.wrapDegrees(packet.xRot())
            );
            // A MERGE verdict means the packet was absorbed into the backlog. Cancelling leaves
            // Vanilla's good-position fields unchanged until hvs$applyStallResync runs.
            if (verdict == VehicleStallResync.Verdict.MERGE) {
                ci.cancel();
                return;
            }
            // Report the hand-off to Vanilla unless the backlog was already abandoned.
            if (verdict == VehicleStallResync.Verdict.VANILLA && !abandonedBacklog) {
                HvsRuntime.INSTANCE.recordStallBacklogHandedToVanilla(player, displacement, allowance, withinBorder);
            }
        }

        // Example: with tolerance 10, displacement squared 150 and vehicle velocity squared 60,
        // the difference 90 is at most 100, so the move goes on to the border and terrain checks.
        // At displacement squared 200 the difference 140 exceeds 100, and Vanilla handles the
        // packet.
        double tolerance = HvsRuntime.INSTANCE.moveToleranceBlocksPerPacket(player);
        double displacementSquared = firstTickDeltaX * firstTickDeltaX
                + firstTickDeltaY * firstTickDeltaY
                + firstTickDeltaZ * firstTickDeltaZ;
        double velocitySquared = vehicle.getDeltaMovement().lengthSqr();
        if (displacementSquared - velocitySquared > tolerance * tolerance) {
            return;
        }

        if (!withinBorder) {
            return;
        }

        // Packed keys of the chunk columns covered by the box's horizontal sweep. Only the x and z
        // deltas are passed, since chunks span the full height.
        LongSet columns = VehicleMoveColumns.swept(box, x - vehicle.getX(), z - vehicle.getZ());
        boolean terrainAvailable = true;
        LongIterator iterator = columns.iterator();
        while (iterator.hasNext()) {
            long chunk = iterator.nextLong();
            // getChunkNow only looks at chunks already loaded, so this scan never triggers
            // loading. It stops at the first missing chunk.
            if (chunkProvider.getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) == null) {
                terrainAvailable = false;
                break;
            }
        }
        // When every swept chunk is loaded, Vanilla processes the move normally, including its own
        // collision and correction.
        if (terrainAvailable) {
            return;
        }

        // The swept path crosses at least one chunk that is not loaded: apply the
        // move directly and skip Vanilla's handling of this packet.
        vehicle.absSnapTo(x, y, z, Mth.wrapDegrees(packet.yRot()), Mth.wrapDegrees(packet.xRot()));
        // Updates the chunk source's tracking for the player after the vehicle moved.
        chunkProvider.move(player);
        // Only the last good position is updated. First good stays at the tick's origin, so later
        // packets this tick still measure displacement from there.
        vehicleLastGoodX = vehicle.getX();
        vehicleLastGoodY = vehicle.getY();
        vehicleLastGoodZ = vehicle.getZ();
        clientVehicleIsFloating = false;
        HvsRuntime.INSTANCE.recordVehicleMoveSnappedOverUngeneratedTerrain(player, columns.size());
        ci.cancel();
    }

    @Override
    public void hvs$applyStallResync() {
        // With no target to apply, nothing changes.
        VehicleStallResync.Target target = hvs$stallBacklog.take();
        if (target == null) {
            return;
        }
        Entity vehicle = player.getRootVehicle();
        // Only the vehicle this backlog was collected against, still live and
        // still controlled by this player, may be repositioned.
        if (vehicle == player
                || vehicle != lastVehicle
                || vehicle.isRemoved()
                || vehicle.getControllingPassenger() != player) {
            return;
        }
        // Distance from the vehicle's current position to the target, taken before the snap and
        // used only for the report.
        double displacement = Math.sqrt(vehicle.distanceToSqr(target.x(), target.y(), target.z()));
        vehicle.absSnapTo(target.x(), target.y(), target.z(), target.yRot(), target.xRot());
        player.level().getChunkSource().move(player);
        // Both first and last good are reset to the snapped position, so the next packet's
        // displacement is measured from here rather than from the pre-stall origin.
        vehicleFirstGoodX = vehicleLastGoodX = vehicle.getX();
        vehicleFirstGoodY = vehicleLastGoodY = vehicle.getY();
        vehicleFirstGoodZ = vehicleLastGoodZ = vehicle.getZ();
        clientVehicleIsFloating = false;
        HvsRuntime.INSTANCE.recordStallResync(player, target.merged(), displacement, vehicle.getX(), vehicle.getZ());
    }
}
