/*
 * Two checks for the vanilla restore barrier: preparation may only start in the normal-world
 * flight state, and a restore times out once its tick count reaches the limit.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.network.HvsFlightState;

/** Gates used by the vanilla restore barrier. */
final class VanillaRestoreBarrierPolicy {
    private VanillaRestoreBarrierPolicy() {}

    static boolean mayBeginPreparing(HvsFlightState state) {
        return state == HvsFlightState.NORMAL_WORLD;
    }

    static boolean restoreTimedOut(int restoreTicks, int timeoutTicks) {
        return restoreTicks >= timeoutTicks;
    }
}
