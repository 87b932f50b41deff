/*
 * Measures the recent upload rate over a sliding window. record appends a timestamp, and
 * uploadsPerSecond drops entries at or before now minus the window. The remaining count is divided
 * by the observed time.
 */
package dev.vuy.hvs.client.render;

import java.util.ArrayDeque;

final class SurfaceUploadRateWindow {
    private final long windowNanos;
    private final ArrayDeque<Long> uploadNanos = new ArrayDeque<>();

    SurfaceUploadRateWindow(long windowNanos) {
        if (windowNanos <= 0L) {
            throw new IllegalArgumentException("windowNanos must be positive");
        }
        this.windowNanos = windowNanos;
    }

    void reset() {
        uploadNanos.clear();
    }

    void record(long now) {
        discardExpired(now);
        uploadNanos.addLast(now);
    }

    double uploadsPerSecond(long now, long observationStartNanos) {
        discardExpired(now);
        // A start time of zero means observation has not begun, and a start not before now gives
        // no span, so both report zero.
        if (observationStartNanos == 0L || now <= observationStartNanos) {
            return 0.0;
        }
        // Before a full window has passed it divides by the time since the start. For example, 3
        // uploads in the first 0.5 s of a 2 s window gives 6 per second.
        long observedNanos = Math.min(windowNanos, now - observationStartNanos);
        return observedNanos <= 0L ? 0.0 : uploadNanos.size() * 1_000_000_000.0 / observedNanos;
    }

    private void discardExpired(long now) {
        long cutoff = now - windowNanos;
        // Dropping from the front relies on record being called with nondecreasing times.
        while (!uploadNanos.isEmpty() && uploadNanos.peekFirst() <= cutoff) {
            uploadNanos.removeFirst();
        }
    }
}
