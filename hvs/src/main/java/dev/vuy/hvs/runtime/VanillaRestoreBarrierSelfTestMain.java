/*
 * Checks the restore barrier policy: of the three flight states tested, only NORMAL_WORLD may
 * begin preparing a Surface session, and restoreTimedOut must switch exactly when its first
 * argument reaches the second.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.network.HvsFlightState;

public final class VanillaRestoreBarrierSelfTestMain {
    private VanillaRestoreBarrierSelfTestMain() {
    }

    public static void main(String[] args) {
        require(VanillaRestoreBarrierPolicy.mayBeginPreparing(HvsFlightState.NORMAL_WORLD),
                "NORMAL_WORLD must remain eligible for a fresh Surface session");
        require(!VanillaRestoreBarrierPolicy.mayBeginPreparing(HvsFlightState.RESTORING_NORMAL),
                "RESTORING_NORMAL must never re-enter Surface before Vanilla restore completes");
        require(!VanillaRestoreBarrierPolicy.mayBeginPreparing(HvsFlightState.FLIGHT_WORLD),
                "FLIGHT_WORLD must not recursively begin a new session");
        // At 199 of 200 the barrier must still hold, and at 200 of 200 it must report timed out.
        require(!VanillaRestoreBarrierPolicy.restoreTimedOut(199, 200),
                "restore barrier must remain active before timeout");
        require(VanillaRestoreBarrierPolicy.restoreTimedOut(200, 200),
                "restore barrier must fail open at timeout");
        System.out.println("HVS Vanilla restore barrier self-test PASS: restore blocks reentry until ACK/timeout");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
