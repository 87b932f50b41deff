/*
 * Checks the surface bandwidth cap's stock values and how
 * HvsNetworking.setSurfaceBytesPerSecondCapKib clamps what it is given, then reads the per-tick
 * grant and burst that HvsRuntime derives from the cap. The cap is shared state: each set call
 * changes what the later accessors return, so the checks depend on their order, and the last set
 * puts the stock cap back. The run refuses to start if the bandwidth system property is set, since
 * the first checks expect the stock values.
 */
package dev.vuy.hvs.runtime;

import dev.vuy.hvs.network.HvsNetworking;

public final class SurfaceBandwidthCapSelfTestMain {

    /**
     * The stock cap is 900 KiB/s, and 900 × 1024 = 921600 bytes.
     */
    private static final double STOCK_CAP_BYTES = 921_600.0;
    /**
     * 2 MiB = 2097152 bytes.
     */
    private static final double STOCK_BURST_BYTES = 2.0 * 1_024.0 * 1_024.0;

    private SurfaceBandwidthCapSelfTestMain() {
    }

    public static void main(String[] args) {
        require(System.getProperty("highvelocitystreaming.surfaceBandwidthKib") == null,
                "run this self test without -Dhighvelocitystreaming.surfaceBandwidthKib");

        requireExact(HvsNetworking.surfaceBytesPerSecondCap(), STOCK_CAP_BYTES,
                "default cap must stay 900 KiB/s");
        // At 20 ticks a second, 921600 / 20 = 46080 bytes, which is 45 KiB a tick.
        requireExact(HvsRuntime.surfaceBytesPerTick(), STOCK_CAP_BYTES / 20.0,
                "default per-tick grant must stay 45 KiB");
        requireExact(HvsRuntime.surfaceBurstBytes(), STOCK_BURST_BYTES,
                "default burst must stay exactly 2 MiB");

        // 1536 × 1024 = 1572864, which lies between the floor and the ceiling, so it comes back
        // unchanged.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(1536.0), 1_572_864.0,
                "1536 KiB/s must survive unclamped");
        requireExact(HvsNetworking.surfaceBytesPerSecondCap(), 1_572_864.0,
                "accessor must observe the set value");
        // 1572864 / 20 = 78643.2 bytes a tick.
        requireExact(HvsRuntime.surfaceBytesPerTick(), 78_643.2,
                "per-tick grant must track the live cap");
        // Two seconds at the new cap is 3145728 bytes. That is larger than 2097152, so it replaces
        // the 2 MiB minimum.
        requireExact(HvsRuntime.surfaceBurstBytes(), 3_145_728.0,
                "burst must scale to 2s once 2s exceeds the 2 MiB floor");

        // A below-floor cap clamps up to 64 KiB/s, and the burst keeps its 2 MiB floor.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(1.0), 65_536.0,
                "below-floor input must clamp up");
        // Two seconds at the clamped cap is only 131072 bytes, well under 2 MiB, so the minimum
        // applies.
        requireExact(HvsRuntime.surfaceBurstBytes(), STOCK_BURST_BYTES,
                "burst floor must hold the 2 MiB minimum at a tiny cap");

        // The ceiling is 1073741824 bytes, which is 1 GiB a second or 1048576 KiB/s.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(1.0e12), 1_073_741_824.0,
                "above-ceiling input must clamp down");
        // NaN and infinity give the stock cap rather than a clamped bound, even though infinity
        // lies above the ceiling.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(Double.NaN), STOCK_CAP_BYTES,
                "NaN must fall back to the default");
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(Double.POSITIVE_INFINITY), STOCK_CAP_BYTES,
                "infinity must fall back to the default");

        // Negative input clamps up to the floor; 900 KiB/s then restores the default.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(-5.0), 65_536.0,
                "negative input must clamp up");
        // Setting 900 KiB/s leaves the shared cap at its stock value when the run ends.
        requireExact(HvsNetworking.setSurfaceBytesPerSecondCapKib(900.0), STOCK_CAP_BYTES,
                "/hvs bandwidth default must restore 900 KiB/s");

        System.out.println("Surface bandwidth cap selftest: PASS");
    }

    /**
     * Uses exact == on doubles. The expected values are the results the code itself produces, so
     * any rounding difference counts as a failure.
     */
    private static void requireExact(double actual, double expected, String label) {
        require(actual == expected, label + ": expected " + expected + ", got " + actual);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
