/*
 * Runs four independent checks of the Surface upload and GPU cache policy, throwing
 * IllegalStateException at the first failure and printing a pass line only when all succeed. The
 * limiter check drives SurfaceUploadRateLimiter through simulated frames at several frame rates
 * and compares the totals. The window check feeds timestamps into SurfaceUploadRateWindow, and the
 * capacity check asks SurfaceGpuCachePolicy for an eviction victim. The mesh check compares
 * SurfaceMesh instances with renderGeometryEquals. Each check builds its own fresh objects and
 * shares only the constants.
 */
package dev.vuy.hvs.client.render;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.Locale;
import java.util.Set;

public final class SurfaceUploadRateLimiterSelfTestMain {
    /**
     * Target admissions per second; over SECONDS this gives an expected total of 400 uploads.
     */
    private static final int RATE = 40;
    /**
     * Per-frame drain cap in simulate; at the lowest tested rate of 30 FPS the steady rate needs
     * only about 1.33 uploads per frame.
     */
    private static final int MAX_PER_FRAME = 8;
    private static final double BURST = 8.0D;
    private static final int SECONDS = 10;

    private SurfaceUploadRateLimiterSelfTestMain() {
    }

    public static void main(String[] args) {
        testRateLimiterAcrossFrameRates();
        testExactRecentFiveSecondWindow();
        testVisibleCapacityProtection();
        testExactMeshGeometryIdentity();
        System.out.println("Surface GPU upload/cache policy self-test passed");
    }

    /**
     * Simulates ten seconds at each frame rate. The total must fall within a fixed band and within
     * 2 of the 30 FPS result, so admissions must follow elapsed time rather than frame count; rate
     * 0 must admit nothing.
     */
    private static void testRateLimiterAcrossFrameRates() {
        int reference = -1;
        for (int fps : new int[] {30, 60, 120, 278, 500, 1000}) {
            int uploads = simulate(fps, RATE);
            // With RATE 40 and SECONDS 10 this accepts 398 through 408 uploads.
            if (uploads < RATE * SECONDS - 2 || uploads > RATE * SECONDS + 8) {
                throw new IllegalStateException("Unexpected limiter result at " + fps + " FPS: " + uploads);
            }
            if (reference >= 0 && Math.abs(reference - uploads) > 2) {
                throw new IllegalStateException("Frame-rate-dependent limiter result: reference="
                        + reference + " fps=" + fps + " uploads=" + uploads);
            }
            // The first frame rate, 30, becomes the reference that every later rate is compared
            // against.
            if (reference < 0) {
                reference = uploads;
            }
            System.out.printf(
                    Locale.ROOT,
                    "steadyUploadLimiter fps=%d uploads=%d rate=%.2f/s%n",
                    fps,
                    uploads,
                    uploads / (double) SECONDS);
        }

        // At 278 FPS the frame period is about 3,597,122.3 ns, so the zero-rate check also runs
        // with rounded timestamps.
        if (simulate(278, 0) != 0) {
            throw new IllegalStateException("Disabled limiter admitted a background upload");
        }
    }

    /**
     * Records 40 uploads in each of five one-second intervals, 25 ms apart and ending exactly at
     * start + 5 s. The 200 uploads over the 5 s window must read as 40 per second.
     */
    private static void testExactRecentFiveSecondWindow() {
        final long second = 1_000_000_000L;
        long start = second;
        SurfaceUploadRateWindow window = new SurfaceUploadRateWindow(5L * second);
        for (int interval = 0; interval < 5; interval++) {
            for (int upload = 1; upload <= 40; upload++) {
                window.record(start + interval * second + upload * second / 40L);
            }
        }
        expectClose(40.0D, window.uploadsPerSecond(start + 5L * second, start),
                "full recent five-second window");
        // Five seconds later even the last record, exactly 5 s old, must no longer count, so the
        // rate must be 0.
        expectClose(0.0D, window.uploadsPerSecond(start + 10L * second, start),
                "idle recent five-second window");

        // After reset, 20 uploads 25 ms apart up to start + 0.5 s must still read 40 per second.
        // The test therefore requires dividing by the 0.5 s elapsed since start, not by the full 5
        // s window.
        window.reset();
        for (int upload = 1; upload <= 20; upload++) {
            window.record(start + upload * second / 40L);
        }
        expectClose(40.0D, window.uploadsPerSecond(start + second / 2L, start),
                "partial warm-up window");
    }

    /**
     * Access order lists 101 first. With 101 and 103 visible, the normal victim must be 102,
     * without the forced flag. When every key is visible, the oldest key, 101, comes back flagged
     * forcedVisible, and an empty list yields null.
     */
    private static void testVisibleCapacityProtection() {
        LongList accessOrder = LongList.of(101L, 102L, 103L);
        Set<Long> protectedVisible = Set.of(101L, 103L);
        SurfaceGpuCachePolicy.CapacityVictim normal =
                SurfaceGpuCachePolicy.chooseCapacityVictim(accessOrder, protectedVisible::contains);
        require(normal != null && normal.key() == 102L && !normal.forcedVisible(),
                "oldest visible key was not protected from normal capacity eviction: " + normal);
        SurfaceGpuCachePolicy.CapacityVictim forced =
                SurfaceGpuCachePolicy.chooseCapacityVictim(accessOrder, ignored -> true);
        require(forced != null && forced.key() == 101L && forced.forcedVisible(),
                "all-visible cache did not use explicit oldest-key fallback: " + forced);
        SurfaceGpuCachePolicy.CapacityVictim empty =
                SurfaceGpuCachePolicy.chooseCapacityVictim(LongList.of(), ignored -> false);
        require(empty == null, "empty cache unexpectedly produced a capacity victim");
        // The printed values are fixed text, not read from the results above.
        System.out.println("capacityPolicy protectedOldest=101 normalVictim=102 allVisibleFallback=101");
    }

    /**
     * Two meshes built from equal arguments must be distinct objects that still compare equal by
     * renderGeometryEquals. Changing one position value, or passing a different light array, must
     * make the comparison fail.
     */
    private static void testExactMeshGeometryIdentity() {
        // first and rebuiltSame receive this same array instance; the seam variant gets a clone,
        // so first keeps its values.
        short[] positions = {0, 64, 0, 0, 65, 0, 1, 65, 0, 1, 64, 0};
        SurfaceMesh first = new SurfaceMesh(
                1,
                2,
                7,
                positions,
                new short[] {0},
                new byte[] {3},
                new byte[] {0},
                new byte[] {-1},
                java.util.List.of("minecraft:stone"),
                java.util.List.of("minecraft:plains"),
                64,
                65,
                1);
        SurfaceMesh rebuiltSame = new SurfaceMesh(
                1,
                2,
                7,
                positions,
                new short[] {0},
                new byte[] {3},
                new byte[] {0},
                new byte[] {-1},
                java.util.List.of("minecraft:stone"),
                java.util.List.of("minecraft:plains"),
                64,
                65,
                1);
        require(first != rebuiltSame && first.renderGeometryEquals(rebuiltSame),
                "identical CPU LRU rebuild was not recognized as identical rendered geometry");

        short[] seamChanged = positions.clone();
        // Changes entry 9 from 1 to 2; every other argument matches first.
        seamChanged[9] = 2;
        SurfaceMesh changed = new SurfaceMesh(
                1,
                2,
                7,
                seamChanged,
                new short[] {0},
                new byte[] {3},
                new byte[] {0},
                new byte[] {-1},
                java.util.List.of("minecraft:stone"),
                java.util.List.of("minecraft:plains"),
                64,
                65,
                1);
        require(!first.renderGeometryEquals(changed),
                "changed seam geometry was incorrectly accepted as identical");
        // A 16 * 16 = 256-byte light array whose first entry differs from the rest. It goes
        // through the constructor overload that takes an extra byte array before the two string
        // lists.
        byte[] alteredLight = new byte[16 * 16];
        java.util.Arrays.fill(alteredLight, (byte) 0xF0);
        alteredLight[0] = (byte) 0x87;
        SurfaceMesh lightChanged = new SurfaceMesh(
                1,
                2,
                7,
                positions,
                new short[] {0},
                new byte[] {3},
                new byte[] {0},
                new byte[] {-1},
                alteredLight,
                java.util.List.of("minecraft:stone"),
                java.util.List.of("minecraft:plains"),
                64,
                65,
                1);
        require(!first.renderGeometryEquals(lightChanged),
                "changed Surface light was incorrectly accepted as identical GPU geometry");
        System.out.println("meshGeometry identicalRebuild=true seamChangeDetected=true");
    }

    /**
     * Frame i lands at round(i * 1e9 / fps) ns, so the last frame falls exactly at 10 s; at 30
     * FPS, for example, frame 1 is at 33,333,333 ns. Each frame refills the limiter to that time,
     * then drains up to MAX_PER_FRAME while it reports availability.
     */
    private static int simulate(int fps, int rate) {
        SurfaceUploadRateLimiter limiter = new SurfaceUploadRateLimiter(rate, BURST);
        int uploads = 0;
        int frames = fps * SECONDS;
        for (int frame = 1; frame <= frames; frame++) {
            long now = Math.round(frame * (1_000_000_000.0D / fps));
            limiter.refill(now);
            for (int thisFrame = 0; thisFrame < MAX_PER_FRAME && limiter.available(); thisFrame++) {
                limiter.consume();
                uploads++;
            }
        }
        return uploads;
    }

    /**
     * The absolute tolerance is 1e-9, so window rates must match almost exactly.
     */
    private static void expectClose(double expected, double actual, String label) {
        if (Math.abs(expected - actual) > 1.0E-9D) {
            throw new IllegalStateException(label + ": expected=" + expected + " actual=" + actual);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
