package dev.vuy.hvs.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description of a tick stall and the per-player movement resyncs that followed it, published to
 * {@code ObjectShare} as immutable, JSON-compatible maps.
 */
public final class HvsStallResync {
    /** Object-share key the snapshot is published under. */
    public static final String OBJECT_SHARE_KEY = "highvelocitystreaming:stall_resync";
    /**
     * Layout version written as "format" in the event map.
     */
    public static final int FORMAT = 1;
    /**
     * Resyncs whose resyncedAtMillis is more than this many milliseconds before nowMillis are
     * dropped from the published event.
     */
    public static final long RETAIN_MILLIS = 5_000L;

    private HvsStallResync() {
    }

    /**
     * One player's resync after a stall: how many movement messages were merged and how far the player
     * was moved.
     */
    public record Resync(long stallStartMillis, long stallEndMillis, long resyncedAtMillis,
                         int mergedMoves, double distanceBlocks) {
        Map<String, Object> toShared() {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("stallStartMillis", stallStartMillis);
            entry.put("stallEndMillis", stallEndMillis);
            entry.put("resyncedAtMillis", resyncedAtMillis);
            entry.put("mergedMoves", mergedMoves);
            entry.put("distanceBlocks", distanceBlocks);
            // Map.copyOf makes the entry immutable but does not keep the insertion order above.
            return Map.copyOf(entry);
        }
    }

    /** @param resyncs per-player resyncs; entries older than {@link #RETAIN_MILLIS} are left out */
    public static Map<String, Object> toShared(long stallStartMillis, long stallEndMillis,
                                               double stallSeconds, Map<String, Resync> resyncs, long nowMillis) {
        Map<String, Object> recent = new LinkedHashMap<>();
        for (Map.Entry<String, Resync> player : resyncs.entrySet()) {
            // Inclusive: with now = 10,000, a resync at 5,000 is kept and one at 4,999 is dropped.
            // Timestamps later than now are kept as well.
            if (nowMillis - player.getValue().resyncedAtMillis() <= RETAIN_MILLIS) {
                recent.put(player.getKey(), player.getValue().toShared());
            }
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("format", FORMAT);
        event.put("stallStartMillis", stallStartMillis);
        event.put("stallEndMillis", stallEndMillis);
        event.put("stallSeconds", stallSeconds);
        // Nested maps are copied too, so the whole published structure is immutable. Map.copyOf
        // throws on a null player key.
        event.put("players", Map.copyOf(recent));
        return Map.copyOf(event);
    }
}
