// Stand-in for the game's class of this name: a ticket's timeout in ticks (0 never expires) and
// its flags; only the members this mod calls.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    public static final TicketType PLAYER_SPAWN = new TicketType(20L, FLAG_LOADING | FLAG_SIMULATION);

    public boolean hasTimeout() {
        return timeout != 0L;
    }

    public boolean doesLoad() {
        return (flags & FLAG_LOADING) != 0;
    }

    public boolean doesSimulate() {
        return (flags & FLAG_SIMULATION) != 0;
    }
}
