package dev.vuy.hvs.runtime;

/**
 * Pins {@code VehicleControlGraph.coherent}.
 *
 * What it must hold is the graph, not any vehicle: a pilot steering, a passenger riding the piloted
 * craft, and a vehicle nobody is steering are all the same case, and a vehicle that lists its driver
 * while that driver is not aboard is stale and must not be held.
 */
public final class VehicleControlGraphSelfTestMain {
    private VehicleControlGraphSelfTestMain() {
    }

    /**
     * Three cases must hold and three must not.
     */
    public static void main(final String[] args) {
        expect(true, VehicleControlGraph.coherent(true, true, true, true), "the player is steering");
        expect(true, VehicleControlGraph.coherent(true, true, false, true), "a passenger of a piloted vehicle");
        expect(true, VehicleControlGraph.coherent(true, false, false, false), "an unsteered vehicle");

        // This differs from the passenger case only in the last flag, so that flag alone rejects
        // it.
        expect(false, VehicleControlGraph.coherent(true, true, false, false), "a driver that is not aboard");
        // With the first flag false, the result is false even when every other flag is true.
        expect(false, VehicleControlGraph.coherent(false, true, true, true), "the vehicle does not list the player");
        expect(false, VehicleControlGraph.coherent(false, false, false, false), "not aboard at all");

        System.out.println("Vehicle control graph self-test passed: pilot, passenger and unsteered vehicles "
                + "all qualify; a driver that is not aboard does not. No mod, class or namespace name is consulted.");
    }

    /**
     * The failure message shows both the expected and the actual value.
     */
    private static void expect(final boolean expected, final boolean actual, final String what) {
        if (expected != actual) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }
}
