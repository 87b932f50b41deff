/*
 * Checks pruneIfNeeded with a threshold of 8 against a current working set of keys 100 to 105.
 * With six entries the history is not pruned. With three stale keys added, making nine, exactly
 * those three are removed. With a current set of twelve plus two stale keys, pruning is reported
 * but only the stale keys go, so the history stays above the threshold. The policy removes entries
 * from the history set in place, and each case compares the result with the current set.
 */
package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

public final class SurfaceSentHistorySelfTestMain {
    private SurfaceSentHistorySelfTestMain() {}

    public static void main(String[] args) {
        LongOpenHashSet current = new LongOpenHashSet();
        for (long key = 100L; key < 106L; ++key) {
            current.add(key);
        }

        /*
         * Below the threshold the history is left untouched and nothing is
         * pruned.
         */
        LongOpenHashSet below = new LongOpenHashSet(current);
        // Six entries is under the threshold of 8, so no pruning is reported and the history set
        // is left as it was.
        SurfaceSentHistoryPolicy.PruneResult untouched = SurfaceSentHistoryPolicy.pruneIfNeeded(below, current, 8);
        require(!untouched.pruned() && untouched.entriesPruned() == 0,
                "history below threshold was unexpectedly pruned");
        require(below.equals(current), "below-threshold current working set changed");

        LongOpenHashSet over = new LongOpenHashSet(current);
        over.add(1L);
        over.add(2L);
        over.add(3L);
        // Nine entries exceeds 8, so the three keys absent from current (1, 2 and 3) are removed
        // and the six current keys remain.
        SurfaceSentHistoryPolicy.PruneResult pruned = SurfaceSentHistoryPolicy.pruneIfNeeded(over, current, 8);
        require(pruned.pruned(), "history over threshold was not pruned");
        require(pruned.entriesPruned() == 3, "wrong stale history prune count: " + pruned.entriesPruned());
        require(over.equals(current), "current planner working set was not preserved exactly after pruning");

        /*
         * If the current working set itself exceeds the threshold, the policy
         * must not drop current entries. Entries can only be removed when they
         * are absent from the current working set.
         */
        LongOpenHashSet currentLargerThanThreshold = new LongOpenHashSet();
        for (long key = 200L; key < 212L; ++key) {
            currentLargerThanThreshold.add(key);
        }
        LongOpenHashSet large = new LongOpenHashSet(currentLargerThanThreshold);
        large.add(10L);
        large.add(11L);
        // The current set holds twelve keys, above the threshold, yet only keys 10 and 11 may go.
        // Pruned is still true, and the history ends at twelve entries.
        SurfaceSentHistoryPolicy.PruneResult largePrune = SurfaceSentHistoryPolicy.pruneIfNeeded(
                large, currentLargerThanThreshold, 8);
        require(largePrune.pruned(), "large live working set was not bounded by stale pruning");
        require(large.equals(currentLargerThanThreshold),
                "policy incorrectly drops live entries merely to satisfy the history threshold");

        // The counts printed here match the cases above: 3 stale keys removed, 6 current kept, and
        // 12 large current kept.
        System.out.println("HVS Surface sent-history self-test PASS: stalePruned=3 currentPreserved=6 largeCurrentPreserved=12");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
}
