// Stand-in for the game's record of this name: a ticket's timeout in ticks (0: it never expires)
// and its flags; only the members this mod calls.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
    public boolean hasTimeout() {
        return timeout != 0L;
    }
}
