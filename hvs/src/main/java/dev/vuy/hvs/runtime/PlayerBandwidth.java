package dev.vuy.hvs.runtime;

/**
 * One player's byte budget: a token bucket refilled by cap/20 each tick up to its depth, and a
 * rolling one-second window of what was sent that no send may push past the peak. When the cap
 * covers vanilla chunks, their packets are drawn from the same bucket at their measured average size.
 */
public final class PlayerBandwidth {
    private static final int TICKS_PER_SECOND = 20;
    private static final double MIN_DEPTH_BYTES = 2.0 * 1024.0 * 1024.0;
    private static final double BURST_SECONDS = 2.0;
    /** Estimate of a vanilla chunk packet until one has been measured. */
    private static final double DEFAULT_VANILLA_CHUNK_BYTES = 16.0 * 1024.0;

    private double depth;
    private double tokens;
    private double peak = Double.POSITIVE_INFINITY;
    private boolean coversVanilla;
    /** Bytes sent in each of the last 20 ticks; the current tick's slot is {@code cursor}. */
    private final double[] window = new double[TICKS_PER_SECOND];
    private int cursor;
    private double windowBytes;
    private long vanillaBytesMeasured;
    private long vanillaFramesMeasured;

    /** Starts with a full bucket of this depth. */
    public PlayerBandwidth(double depthBytes) {
        this.depth = depthBytes;
        this.tokens = depthBytes;
    }

    /** Bucket depth for a cap: two seconds of it, never under 2 MiB. */
    public static double depthBytes(double capBytesPerSecond, double peakBytesPerSecond) {
        return Math.max(MIN_DEPTH_BYTES, BURST_SECONDS * capBytesPerSecond);
    }

    /**
     * Starts a tick: moves the one-second window on, refills the bucket by a tick of the cap up to
     * the depth, and folds the vanilla chunk bytes and frames written since the last tick into
     * the average vanilla chunk size.
     */
    public void beginTick(double capBytesPerSecond, double peakBytesPerSecond, double depthBytes,
            long vanillaBytes, int vanillaFrames, boolean coversVanilla) {
        cursor = (cursor + 1) % TICKS_PER_SECOND;
        windowBytes -= window[cursor];
        window[cursor] = 0.0;
        peak = peakBytesPerSecond;
        depth = depthBytes;
        tokens = Math.min(depth, tokens + capBytesPerSecond / TICKS_PER_SECOND);
        this.coversVanilla = coversVanilla;
        if (vanillaBytes > 0L && vanillaFrames > 0) {
            vanillaBytesMeasured += vanillaBytes;
            vanillaFramesMeasured += vanillaFrames;
        }
    }

    /** Bytes that may go out now: the bucket's tokens, and with {@code withinPeak} no more than the peak leaves room for. */
    public double sendable(boolean withinPeak) {
        double sendable = Math.max(0.0, tokens);
        return withinPeak ? Math.min(sendable, Math.max(0.0, peak - windowBytes)) : sendable;
    }

    public void charge(int bytes) {
        spend(bytes);
    }

    private void spend(double bytes) {
        tokens -= bytes;
        window[cursor] += bytes;
        windowBytes += bytes;
    }

    /** Sets the bucket to this many bytes, as at the start of a session. */
    public void fill(double bytes) {
        tokens = bytes;
    }

    public double tokens() {
        return tokens;
    }

    public double lastSecondBytes() {
        return windowBytes;
    }

    /** Average vanilla chunk packet size measured so far, or the default before the first. */
    public double vanillaChunkEstimate() {
        return vanillaFramesMeasured == 0L ? DEFAULT_VANILLA_CHUNK_BYTES
                : (double) vanillaBytesMeasured / vanillaFramesMeasured;
    }

    /**
     * Vanilla chunks the player may be sent this tick: unlimited when the cap does not cover them,
     * otherwise as many of their average size as {@link #sendable} allows.
     */
    public int vanillaChunkAllowance(boolean withinPeak) {
        if (!coversVanilla) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(sendable(withinPeak) / vanillaChunkEstimate()));
    }

    /** Draws one vanilla chunk packet of the average size from the bucket. */
    public void chargeVanillaChunk() {
        spend(vanillaChunkEstimate());
    }
}
