// Stand-in for the game's class of this name: tickets by chunk and the chunk levels they give.
// A ticket at level L gives a chunk at Chebyshev distance d the level L + d; a chunk's level is
// the lowest any ticket gives it. Players add a ticket at 33 - view distance (so FULL out to the
// view distance, ENTITY_TICKING two chunks less). Tickets with a timeout expire that many ticks
// after their last add.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

public class DistanceManager {
    private final Long2ObjectMap<List<Ticket>> tickets = new Long2ObjectOpenHashMap<>();
    private final Map<UUID, ChunkPos> players = new HashMap<>();
    private Long2IntMap levels = new Long2IntOpenHashMap();
    private boolean dirty = true;
    private long ticketTick;
    private int viewDistance = 10;

    public DistanceManager() {
        levels.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
    }

    public record Ticket(TicketType type, int level, long[] lastAdded) {
    }

    public void addTicket(TicketType type, ChunkPos pos, int level) {
        List<Ticket> list = tickets.computeIfAbsent(pos.toLong(), key -> new ArrayList<>());
        for (Ticket ticket : list) {
            if (ticket.type() == type && ticket.level() == level) {
                ticket.lastAdded()[0] = ticketTick;
                return;
            }
        }
        list.add(new Ticket(type, level, new long[] {ticketTick}));
        dirty = true;
    }

    public void removeTicket(TicketType type, ChunkPos pos, int level) {
        List<Ticket> list = tickets.get(pos.toLong());
        if (list != null && list.removeIf(ticket -> ticket.type() == type && ticket.level() == level)) {
            if (list.isEmpty()) {
                tickets.remove(pos.toLong());
            }
            dirty = true;
        }
    }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        addTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius);
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        removeTicket(type, pos, ChunkLevel.FULL_CHUNK_LEVEL - radius);
    }

    public void setViewDistance(int viewDistance) {
        this.viewDistance = viewDistance;
        dirty = true;
    }

    public void addOrMovePlayer(ServerPlayer player, ChunkPos pos) {
        if (!pos.equals(players.put(player.getUUID(), pos))) {
            dirty = true;
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player.getUUID()) != null) {
            dirty = true;
        }
    }

    /** One tick: drops tickets whose timeout ran out since their last add. */
    public void tick() {
        ticketTick++;
        Iterator<Long2ObjectMap.Entry<List<Ticket>>> entries = tickets.long2ObjectEntrySet().iterator();
        while (entries.hasNext()) {
            List<Ticket> list = entries.next().getValue();
            if (list.removeIf(ticket -> ticket.type().hasTimeout()
                    && ticketTick - ticket.lastAdded()[0] > ticket.type().timeout())) {
                dirty = true;
            }
            if (list.isEmpty()) {
                entries.remove();
            }
        }
    }

    /** Chunk levels of every chunk at or below FULL, by packed position. */
    public Long2IntMap levels() {
        if (dirty) {
            Long2IntMap computed = new Long2IntOpenHashMap();
            computed.defaultReturnValue(ChunkLevel.MAX_LEVEL + 1);
            for (Long2ObjectMap.Entry<List<Ticket>> entry : tickets.long2ObjectEntrySet()) {
                for (Ticket ticket : entry.getValue()) {
                    spread(computed, ChunkPos.unpack(entry.getLongKey()), ticket.level());
                }
            }
            for (ChunkPos pos : players.values()) {
                spread(computed, pos, ChunkLevel.FULL_CHUNK_LEVEL - viewDistance);
            }
            levels = computed;
            dirty = false;
        }
        return levels;
    }

    private static void spread(Long2IntMap levels, ChunkPos center, int level) {
        int radius = ChunkLevel.FULL_CHUNK_LEVEL - level;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int at = level + Math.max(Math.abs(dx), Math.abs(dz));
                long key = ChunkPos.pack(center.x() + dx, center.z() + dz);
                if (at < levels.get(key)) {
                    levels.put(key, at);
                }
            }
        }
    }

    public int getChunkLevel(long chunk) {
        return levels().get(chunk);
    }

    public boolean inEntityTickingRange(long chunk) {
        return ChunkLevel.isEntityTicking(getChunkLevel(chunk));
    }
}
