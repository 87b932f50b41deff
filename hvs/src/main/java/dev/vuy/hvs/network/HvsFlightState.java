/*
 * Flight phases with fixed integer ids for sending over the network. byWireId reverses wireId, and
 * every phase except NORMAL_WORLD counts as surface-active.
 */
package dev.vuy.hvs.network;

public enum HvsFlightState {
    NORMAL_WORLD(0),
    PREPARING_FLIGHT(1),
    FLIGHT_WORLD(2),
    RESTORING_NORMAL(3);

    private final int wireId;

    HvsFlightState(int wireId) {
        this.wireId = wireId;
    }

    public int wireId() {
        return wireId;
    }

    public boolean surfaceActive() {
        return this != NORMAL_WORLD;
    }

    public static HvsFlightState byWireId(int id) {
        return switch (id) {
            case 0 -> NORMAL_WORLD;
            case 1 -> PREPARING_FLIGHT;
            case 2 -> FLIGHT_WORLD;
            case 3 -> RESTORING_NORMAL;
            // An unknown id, such as 4, throws instead of falling back to a default phase.
            default -> throw new IllegalArgumentException("Unknown HVS flight state id " + id);
        };
    }
}
