/*
 * Converts between the abilities flying-speed value and steady horizontal flight in blocks per
 * second, bounds how fast a flying player can move, and writes a new flying speed to a server
 * player. The bound adds sprinting, vertical input and the air drag attribute.
 */
package dev.vuy.hvs.runtime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class CreativeFlightSpeed {
    public static final float VANILLA_FLYING_SPEED = 0.05F;

    public static final double MIN_BLOCKS_PER_SECOND = 1.0;

    public static final double MAX_BLOCKS_PER_SECOND = 800.0;

    private static final double TICKS_PER_SECOND = 20.0;
    private static final double STRAIGHT_INPUT = 0.98;
    private static final double AIR_DRAG_LOSS = 1.0 - 0.91;
    private static final double SPRINT = 1.0 + 1.0;
    private static final double VERTICAL_IMPULSE = 3.0;
    private static final double VERTICAL_LOSS = 1.0 - 0.6;
    private static final double CEILING_MARGIN = 1.25;

    private CreativeFlightSpeed() {}

    public static float toFlyingSpeed(double blocksPerSecond) {
        return (float) (blocksPerSecond * AIR_DRAG_LOSS / (TICKS_PER_SECOND * STRAIGHT_INPUT));
    }

    /**
     * Inverse of toFlyingSpeed, apart from float rounding. Steady state is where per-tick gain
     * equals drag loss: the vanilla 0.05 gives 19.6 × 0.05 / 0.09 ≈ 10.9 blocks per second.
     */
    public static double toBlocksPerSecond(float flyingSpeed) {
        return TICKS_PER_SECOND * STRAIGHT_INPUT * flyingSpeed / AIR_DRAG_LOSS;
    }

    public static double ceilingBlocksPerSecond(float flyingSpeed, double airDragModifier) {
        // An invalid speed gives a zero ceiling. Loss is clamped to [0.009, 1], so a zero modifier
        // cannot divide by zero. With 0.05 and modifier 1, 1.25 × hypot(22.2, 7.5) ≈ 29.3.
        final double speed = Float.isFinite(flyingSpeed) && flyingSpeed > 0.0F
                ? flyingSpeed
                : 0.0;
        final double modifier = Double.isFinite(airDragModifier) ? Math.max(0.0, airDragModifier) : 1.0;
        final double loss = Math.min(1.0, Math.max(AIR_DRAG_LOSS * 0.1, AIR_DRAG_LOSS * modifier));
        final double horizontal = TICKS_PER_SECOND * SPRINT * speed / loss;
        final double vertical = TICKS_PER_SECOND * VERTICAL_IMPULSE * speed / VERTICAL_LOSS;
        return CEILING_MARGIN * Math.hypot(horizontal, vertical);
    }

    public static double ceilingBlocksPerSecond(ServerPlayer player) {
        return ceilingBlocksPerSecond(player.getAbilities().getFlyingSpeed(),
                player.getAttributeValue(Attributes.AIR_DRAG_MODIFIER));
    }

    public static void apply(ServerPlayer player, float flyingSpeed) {
        player.getAbilities().setFlyingSpeed(flyingSpeed);
        // Sends the changed abilities to the client.
        player.onUpdateAbilities();
    }

    public static boolean inUse(ServerPlayer player) {
        return player.mayFly() && !player.isPassenger();
    }
}
