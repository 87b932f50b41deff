package dev.vuy.hvs.runtime;

/** A play connection that holds a stall backlog of vehicle moves; HvsRuntime drains it at tick start. */
public interface HvsVehicleResync {
    /** Applies the move merged while the server stalled, once, and empties the backlog. */
    void hvs$applyStallResync();
}
