/*
 * Decides whether a vehicle's control state is coherent from four flags, without touching any game
 * objects.
 */
package dev.vuy.hvs.runtime;

/** Pure validation of a vehicle's control relationship. */
public final class VehicleControlGraph {
    private VehicleControlGraph() {}

    public static boolean coherent(
        boolean playerAboard,
        boolean driverPresent,
        boolean driverIsPlayer,
        boolean driverAboard
    ) {
        // The player must be aboard; without a driver, that alone is enough.
        if (!playerAboard) return false;
        if (!driverPresent) return true;
        return driverIsPlayer || driverAboard;
    }
}
