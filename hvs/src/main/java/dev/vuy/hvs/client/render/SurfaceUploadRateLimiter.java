/*
 * A token bucket pacing uploads. refill adds uploadsPerSecond tokens per second of elapsed time,
 * up to burst. available needs a whole token, and consume takes one. A fresh or reset bucket holds
 * one token, and its first refill only records the start time.
 */
package dev.vuy.hvs.client.render;

final class SurfaceUploadRateLimiter {
    private final int uploadsPerSecond;
    private final double burst;
    private double tokens;
    private long refillNanos;

    SurfaceUploadRateLimiter(int uploadsPerSecond, double burst) {
        // A rate of zero or below makes every refill empty the bucket. Burst is at least one so a
        // token can always fit.
        this.uploadsPerSecond = Math.max(0, uploadsPerSecond);
        this.burst = Math.max(1.0, burst);
        reset();
    }

    void reset() {
        tokens = 1.0;
        refillNanos = 0L;
    }

    void refill(long now) {
        if (uploadsPerSecond <= 0) {
            tokens = 0.0;
            refillNanos = now;
            return;
        }
        // Zero means not started, so this refill only records the time and caps tokens.
        if (refillNanos == 0L) {
            refillNanos = now;
            tokens = Math.min(tokens, burst);
            return;
        }
        long elapsed = now - refillNanos;
        if (elapsed <= 0L) {
            return;
        }
        refillNanos = now;
        // At 20 per second, 50 ms elapsed adds 1.0 token.
        tokens = Math.min(burst, tokens + elapsed * (uploadsPerSecond / 1_000_000_000.0));
    }

    boolean available() {
        return tokens >= 1.0;
    }

    void consume() {
        tokens = Math.max(0.0, tokens - 1.0);
    }
}
