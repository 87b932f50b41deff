/*
 * Counts repeated vehicle continuity reports as a streak and decides when a long streak should
 * make the player fail open.
 */
package dev.vuy.hvs.runtime;

/** Bounds repeated vehicle continuity reports before failing a player open. */
final class VehicleContinuityRecoveryPolicy {
    static final long REPORT_WINDOW_TICKS = 20L;
    static final int MIN_FAIL_OPEN_REPORTS = 10;
    static final long MIN_FAIL_OPEN_TICKS = 100L;

    private VehicleContinuityRecoveryPolicy() {}

    /**
     * Continues the streak only for a report within 20 ticks of the previous one: streak 3 at tick
     * 100 becomes 4 at tick 115 but resets to 1 at tick 121.
     */
    static int nextReportStreak(int previous, long previousTick, long currentTick) {
        return previous > 0
            && previousTick >= 0L
            && currentTick >= previousTick
            && currentTick - previousTick <= REPORT_WINDOW_TICKS ? previous + 1 : 1;
    }

    /**
     * Needs at least 10 reports and at least 100 ticks since the first one.
     */
    static boolean shouldFailOpen(int streak, long firstTick, long currentTick) {
        return streak >= MIN_FAIL_OPEN_REPORTS
            && firstTick >= 0L
            && currentTick >= firstTick
            && currentTick - firstTick >= MIN_FAIL_OPEN_TICKS;
    }
}
