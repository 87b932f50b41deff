/*
 * Checks flight protocol values without any network traffic: HvsFlightState wire ids, the clamping
 * done by the payload record constructors, and which states render Surface. Each check throws
 * IllegalStateException on failure, and the summary line prints only after all of them pass.
 */
package dev.vuy.hvs.network;

public final class HvsFlightProtocolSelfTestMain {
    private HvsFlightProtocolSelfTestMain() {
    }

    public static void main(String[] args) {
        HvsFlightState[] states = HvsFlightState.values();
        // Each wire id must equal its enum index and map back through byWireId, so the test fails
        // if the ids stop being contiguous from 0.
        for (int i = 0; i < states.length; i++) {
            require(states[i].wireId() == i, "wire ids must remain stable and contiguous");
            require(HvsFlightState.byWireId(i) == states[i], "wire id round trip failed");
        }

        boolean rejected = false;
        try {
            // 99 must not name any state; byWireId has to throw IllegalArgumentException instead
            // of returning one.
            HvsFlightState.byWireId(99);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        require(rejected, "unknown state id must be rejected");

        // Passes 100,000 cached and 100 local chunks; the constructor must cap the cached count at
        // 8192 and leave the local count unchanged.
        HvsNetworking.FlightReadyPayload ready =
                new HvsNetworking.FlightReadyPayload(
                        2,
                        42L,
                        "minecraft:overworld",
                        true,
                        100_000,
                        100);
        require(ready.cachedChunks() == 8192, "ready cached clamp failed");
        require(ready.localChunks() == 100, "ready local count was unexpectedly truncated");
        // 289 local chunks, a 17x17 square, must pass through without clamping.
        HvsNetworking.FlightReadyPayload visualReady =
                new HvsNetworking.FlightReadyPayload(
                        2,
                        43L,
                        "minecraft:overworld",
                        true,
                        384,
                        289);
        require(visualReady.localChunks() == 289,
                "17x17 visual readiness count must survive the wire payload constructor");

        // A request for 100 nearby full chunks must be cut down to 25.
        HvsNetworking.FlightRestoreReadyPayload restore =
                new HvsNetworking.FlightRestoreReadyPayload(
                        2,
                        42L,
                        "minecraft:overworld",
                        true,
                        100);
        require(restore.nearbyFullChunks() == 25, "restore local clamp failed");

        HvsNetworking.TerrainSuppressionPayload suppression =
                new HvsNetworking.TerrainSuppressionPayload(
                        2,
                        42L,
                        "minecraft:overworld",
                        true);
        require(suppression.active(), "terrain suppression payload lost active state");
        require(suppression.sessionId() == 42L, "terrain suppression session mismatch");

        HvsNetworking.VehicleContinuityPayload continuity =
                new HvsNetworking.VehicleContinuityPayload(
                        2,
                        42L,
                        "minecraft:overworld",
                        1234,
                        true);
        require(continuity.vehicleControlled(), "vehicle continuity lost vehicle flag");
        require(continuity.controlledEntityId() == 1234,
                "vehicle continuity entity id mismatch");

        HvsNetworking.VehicleContinuityRequestPayload continuityRequest =
                new HvsNetworking.VehicleContinuityRequestPayload(
                        2,
                        42L,
                        "minecraft:overworld",
                        1234,
                        -50,
                        false);
        // A client vehicle id of -50 must be raised to -1, while the expected id 1234 stays as
        // given.
        require(continuityRequest.expectedVehicleId() == 1234,
                "vehicle continuity request expected id mismatch");
        require(continuityRequest.clientVehicleId() == -1,
                "vehicle continuity request client id clamp failed");
        require(!continuityRequest.clientEntityPresent(),
                "vehicle continuity request entity-presence flag mismatch");

        // Restoring still counts as Surface-active, so of these four states only NORMAL_WORLD
        // turns Surface off.
        require(HvsFlightState.PREPARING_FLIGHT.surfaceActive(), "preparing must render Surface");
        require(HvsFlightState.FLIGHT_WORLD.surfaceActive(), "flight must render Surface");
        require(HvsFlightState.RESTORING_NORMAL.surfaceActive(), "restore must retain Surface");
        require(!HvsFlightState.NORMAL_WORLD.surfaceActive(), "normal must not render Surface");

        System.out.println("HVS Phase 6 flight protocol self-test passed: version=2 states=" + states.length
                + " entityTickBridge=true vehicleContinuity=v2");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
