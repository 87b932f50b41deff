/*
 * Keeps per-player running totals of vanilla chunk bytes and packet frames, which drain reads and
 * resets. A channel attribute holds the owning player of a pending chunk packet until it is taken.
 */
package dev.vuy.hvs.runtime;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/** Counts vanilla chunk packet bytes and frames per player. */
public final class VanillaChunkTraffic {
    /**
     * Read once at class load from a system property; it defaults to true when the property is
     * unset.
     */
    public static final boolean CAP_VANILLA_CHUNKS
        = Boolean.parseBoolean(System.getProperty("highvelocitystreaming.capVanillaChunks", "true"));

    private static final ConcurrentHashMap<UUID, Written> WRITTEN = new ConcurrentHashMap<>();
    private static final AttributeKey<UUID> PENDING_CHUNK
        = AttributeKey.valueOf("highvelocitystreaming:pending_vanilla_chunk");

    private VanillaChunkTraffic() {}

    /**
     * Null players and non-positive byte counts are ignored, so neither bytes nor a frame are
     * counted.
     */
    public static void record(UUID player, long bytes) {
        if (player == null || bytes <= 0L) return;
        Written written = WRITTEN.computeIfAbsent(player, ignored -> new Written());
        written.bytes.add(bytes);
        written.frames.increment();
    }

    /** Associates a pending chunk packet on the channel with its owning player. */
    public static void markPending(Channel channel, UUID player) {
        channel.attr(PENDING_CHUNK).set(player);
    }

    public static UUID takePending(Channel channel) {
        // Clearing while reading lets each pending mark be taken only once.
        return channel.attr(PENDING_CHUNK).getAndSet(null);
    }

    static Drained drain(UUID player) {
        Written written = WRITTEN.get(player);
        if (written == null) return Drained.NONE;
        // The frame count is clamped to int range, and both totals reset as they are read.
        int frames = (int) Math.min(Integer.MAX_VALUE, written.frames.sumThenReset());
        long bytes = written.bytes.sumThenReset();
        // A player whose counters are already zero returns the shared NONE value.
        if (frames == 0 && bytes == 0L) return Drained.NONE;
        return new Drained(bytes, frames);
    }

    public static void forget(UUID player) {
        WRITTEN.remove(player);
    }

    record Drained(long bytes, int frames) {
        static final Drained NONE = new Drained(0L, 0);
    }

    private static final class Written {
        final LongAdder bytes = new LongAdder();
        final LongAdder frames = new LongAdder();
    }
}
