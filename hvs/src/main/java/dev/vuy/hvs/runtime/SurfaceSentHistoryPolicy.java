/*
 * Limits per-player delivery history by dropping every sent key that is not in the current plan,
 * but only once the history grows past a size limit.
 */
package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

/** Retention policy for per-player HVS delivery history. */
final class SurfaceSentHistoryPolicy {
    private SurfaceSentHistoryPolicy() {}

    /**
     * Null inputs or a size at or under the limit do nothing; with 10 sent, limit 8 and 3 of them
     * planned, 7 are pruned.
     */
    static PruneResult pruneIfNeeded(LongOpenHashSet sent, LongSet currentPlan, int maxEntries) {
        if (sent == null || currentPlan == null || sent.size() <= maxEntries) return new PruneResult(false, 0);
        int before = sent.size();
        sent.retainAll(currentPlan);
        return new PruneResult(true, Math.max(0, before - sent.size()));
    }

    record PruneResult(boolean pruned, int entriesPruned) {}
}
