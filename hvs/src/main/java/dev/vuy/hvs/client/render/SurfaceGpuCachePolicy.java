/*
 * Chooses a cache key to evict for capacity: the first key the iterator yields that
 * protectedVisible rejects. If every key is protected, it returns the first key yielded, marked
 * forcedVisible. It returns null when there are no keys.
 */
package dev.vuy.hvs.client.render;

import it.unimi.dsi.fastutil.longs.LongIterable;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.function.LongPredicate;

final class SurfaceGpuCachePolicy {
    private SurfaceGpuCachePolicy() {}

    static CapacityVictim chooseCapacityVictim(
            LongIterable accessOrderKeys,
            LongPredicate protectedVisible
    ) {
        long eldest = 0L;
        boolean foundEldest = false;
        LongIterator keys = accessOrderKeys.iterator();
        while (keys.hasNext()) {
            long key = keys.nextLong();
            if (!foundEldest) {
                eldest = key;
                foundEldest = true;
            }
            // Returns at the first unprotected key, so later keys are never tested.
            if (!protectedVisible.test(key)) {
                return new CapacityVictim(key, false);
            }
        }
        return foundEldest ? new CapacityVictim(eldest, true) : null;
    }

    record CapacityVictim(long key, boolean forcedVisible) {
    }
}
