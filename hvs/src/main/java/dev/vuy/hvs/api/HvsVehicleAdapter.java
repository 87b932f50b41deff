package dev.vuy.hvs.api;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Supplies motion data for a controlled entity. The first registered adapter whose supports()
 * returns true is used for a sample.
 */
public interface HvsVehicleAdapter {
    /**
     * Must be non-blank and unique among registered adapters; register() enforces both.
     */
    String id();

    boolean supports(ServerPlayer player, Entity controlledEntity);

    default Vec3 velocity(ServerPlayer player, Entity controlledEntity) {
        return controlledEntity.getDeltaMovement();
    }

    default double speedBlocksPerSecond(
            ServerPlayer player,
            Entity controlledEntity,
            Vec3 velocity
    ) {
        // getDeltaMovement is blocks per tick, and 20 ticks make a second. Horizontal only: (0.3,
        // y, 0.4) gives 0.5 * 20 = 10 b/s.
        return Math.hypot(velocity.x, velocity.z) * 20.0D;
    }

    /** Optional upper bound for the reported speed; unbounded by default. */
    default double maximumReasonableSpeedBlocksPerSecond(
            ServerPlayer player,
            Entity controlledEntity
    ) {
        // Positive infinity means no cap. Any other non-finite or non-positive value is turned
        // into 0 when sampled, which clamps the speed to 0.
        return Double.POSITIVE_INFINITY;
    }

    /** Whether flight-world handling applies to this vehicle; {@code true} by default. */
    default boolean allowFlightWorld(ServerPlayer player, Entity controlledEntity) {
        return true;
    }

    /** Collision capsule parameters for this adapter's vehicle; absent by default. */
    default Optional<CollisionParameters> collisionParameters(ServerPlayer player, Entity controlledEntity) {
        return Optional.empty();
    }

    /** Optional acceleration hypothesis for this controlled entity; absent by default. */
    default Optional<Prediction> prediction(ServerPlayer player, Entity controlledEntity) {
        return Optional.empty();
    }

    /**
     * @param horizontalRadius horizontal half-extent of the vehicle body
     * @param height height of the vehicle body
     * @param sweptMargin extra distance the body may extend beyond its footprint on each side
     */
    record CollisionParameters(double horizontalRadius, double height, double sweptMargin) {
        public CollisionParameters {
            // isFinite is required because NaN < 0 is false and would otherwise pass.
            if (!Double.isFinite(horizontalRadius) || horizontalRadius < 0.0D
                    || !Double.isFinite(height) || height < 0.0D
                    || !Double.isFinite(sweptMargin) || sweptMargin < 0.0D) {
                throw new IllegalArgumentException("HVS collision parameters must be finite and non-negative");
            }
        }
    }

    /**
     * @param acceleration expected acceleration; {@code null} becomes zero
     * @param confidence clamped to {@code [0, 1]}; non-finite values become zero
     */
    record Prediction(Vec3 acceleration, double confidence) {
        public Prediction {
            // Normalized in the compact constructor so consumers never see a null acceleration or
            // an out-of-range confidence.
            acceleration = acceleration == null ? Vec3.ZERO : acceleration;
            confidence = Double.isFinite(confidence)
                    ? Math.max(0.0D, Math.min(1.0D, confidence))
                    : 0.0D;
        }
    }
}
