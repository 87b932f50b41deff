/*
 * Picks a motion sample for a player from a registry of vehicle adapters. The controlled entity is
 * the player's vehicle, or the player when there is none. The first registered adapter whose
 * supports() accepts that entity supplies its velocity, speed, speed cap, flight permission,
 * collision parameters and prediction. Each of these is cleaned of non-finite or negative values,
 * and the speed is clipped to a finite cap. When no adapter accepts the entity, a generic sample
 * is built from the entity's own movement with no cap.
 */
package dev.vuy.hvs.api;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class HvsVehicleAdapters {
    /**
     * Registration order is the lookup order, so an earlier adapter shadows later ones that
     * support the same entity. Copy-on-write lets sample() iterate over a snapshot while adapters
     * are added or removed.
     */
    private static final CopyOnWriteArrayList<HvsVehicleAdapter> ADAPTERS = new CopyOnWriteArrayList<>();

    private HvsVehicleAdapters() {
    }

    /**
     * Rejects a null adapter, a null or blank id, and an id that is already registered.
     */
    public static void register(HvsVehicleAdapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter");
        }
        if (adapter.id() == null || adapter.id().isBlank()) {
            throw new IllegalArgumentException("HVS vehicle adapter id must not be blank");
        }
        for (HvsVehicleAdapter existing : ADAPTERS) {
            if (existing.id().equals(adapter.id())) {
                throw new IllegalArgumentException(
                        "HVS vehicle adapter already registered: " + adapter.id());
            }
        }
        ADAPTERS.add(adapter);
    }

    /**
     * Removal matches by the adapter object's equals, not by its id.
     */
    public static boolean unregister(HvsVehicleAdapter adapter) {
        return ADAPTERS.remove(adapter);
    }

    /**
     * Returns an unmodifiable copy, so callers cannot alter the registry through it.
     */
    public static List<HvsVehicleAdapter> registered() {
        return List.copyOf(ADAPTERS);
    }

    public static MotionSample sample(ServerPlayer player) {
        // A vehicle equal to the player itself is treated as having no vehicle.
        Entity controlledEntity = player.getVehicle() != null && player.getVehicle() != player
                ? player.getVehicle()
                : player;
        for (HvsVehicleAdapter adapter : ADAPTERS) {
            if (!adapter.supports(player, controlledEntity)) {
                continue;
            }
            Vec3 velocity = sanitizeVelocity(adapter.velocity(player, controlledEntity));
            double speed = sanitizeSpeed(adapter.speedBlocksPerSecond(
                    player,
                    controlledEntity,
                    velocity
            ));
            double maximum = sanitizeMaximum(adapter.maximumReasonableSpeedBlocksPerSecond(
                    player,
                    controlledEntity
            ));
            // A cap that sanitizing turned into zero is finite, so it forces the speed to zero;
            // otherwise, for example, a speed of 120 with a cap of 80 becomes 80.
            if (Double.isFinite(maximum)) {
                speed = Math.min(speed, maximum);
            }
            return new MotionSample(
                    controlledEntity,
                    velocity,
                    speed,
                    maximum,
                    adapter.allowFlightWorld(player, controlledEntity),
                    adapter.id(),
                    adapter.collisionParameters(player, controlledEntity),
                    adapter.prediction(player, controlledEntity)
            );
        }

        // No adapter claimed the entity: plain horizontal velocity, no speed cap.
        Vec3 velocity = sanitizeVelocity(controlledEntity.getDeltaMovement());
        // Velocity is read as blocks per tick, and 20 ticks make a second; for example, x=0.3,
        // z=0.4 gives 0.5 × 20 = 10 blocks per second. Vertical motion is ignored.
        double speed = Math.hypot(velocity.x, velocity.z) * 20.0D;
        return new MotionSample(
                controlledEntity,
                velocity,
                speed,
                Double.POSITIVE_INFINITY,
                true,
                "hvs:generic",
                Optional.empty(),
                Optional.empty()
        );
    }

    /**
     * A single non-finite component discards the whole vector, returning zero rather than a partly
     * valid value.
     */
    private static Vec3 sanitizeVelocity(Vec3 velocity) {
        if (velocity == null
                || !Double.isFinite(velocity.x)
                || !Double.isFinite(velocity.y)
                || !Double.isFinite(velocity.z)) {
            return Vec3.ZERO;
        }
        return velocity;
    }

    /**
     * NaN, infinite, zero and negative speeds all become 0.0.
     */
    private static double sanitizeSpeed(double speed) {
        return Double.isFinite(speed) && speed > 0.0D ? speed : 0.0D;
    }

    /**
     * Positive infinity is kept to mean unbounded, while NaN, negative infinity and non-positive
     * values become 0.0.
     */
    private static double sanitizeMaximum(double maximum) {
        if (Double.isInfinite(maximum) && maximum > 0.0D) {
            return maximum;
        }
        return Double.isFinite(maximum) && maximum > 0.0D ? maximum : 0.0D;
    }

    /**
     * The maximum field may be positive infinity, meaning no cap applied, and adapterId is
     * hvs:generic when no adapter matched.
     */
    public record MotionSample(
            Entity controlledEntity,
            Vec3 velocity,
            double speedBlocksPerSecond,
            double maximumReasonableSpeedBlocksPerSecond,
            boolean allowFlightWorld,
            String adapterId,
            Optional<HvsVehicleAdapter.CollisionParameters> collisionParameters,
            Optional<HvsVehicleAdapter.Prediction> prediction
    ) {
    }
}
