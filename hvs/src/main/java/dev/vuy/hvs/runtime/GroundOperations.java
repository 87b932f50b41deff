package dev.vuy.hvs.runtime;

public final class GroundOperations {

    public static final double TOUCHING = 3.0;
    private GroundOperations() {}

    public static final double ENTER_CLEARANCE = Math.max(
            5.0, readDouble("highvelocitystreaming.groundEnterClearance", 64.0));

    public static final double EXIT_CLEARANCE = Math.min(
            ENTER_CLEARANCE - 1.0,
            Math.max(4.0, readDouble("highvelocitystreaming.groundExitClearance", 40.0)));

    public static final double LOW_PASS_SPEED = readDouble(
            "highvelocitystreaming.groundLowPassSpeed", 160.0);

    public static final int APPROACH_HOLD_TICKS = 10;

    public enum Verdict {
        CLEAR,

        APPROACH,

        TOUCHING
    }

    public static Verdict judge(boolean inFlight, double clearance, double speed) {
        if (Double.isNaN(clearance) || clearance == Double.POSITIVE_INFINITY) {
            return Verdict.CLEAR;
        }
        if (clearance < TOUCHING) {
            return Verdict.TOUCHING;
        }
        if (speed < LOW_PASS_SPEED) {
            double threshold = inFlight ? EXIT_CLEARANCE : ENTER_CLEARANCE;
            return clearance < threshold ? Verdict.APPROACH : Verdict.CLEAR;
        }
        return Verdict.CLEAR;
    }

    private static double readDouble(String key, double fallback) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) ? value : fallback;
        } catch (NumberFormatException malformed) {
            return fallback;
        }
    }
}
