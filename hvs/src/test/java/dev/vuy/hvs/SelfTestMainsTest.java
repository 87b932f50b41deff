/*
 * Launches each self-test main as a child java process on the test classpath, passes its system
 * properties and arguments, and fails unless the process exits with 0. selfTestMainsPass turns
 * SELF_TESTS into one dynamic test per main, named by the simple class name; other tests call run
 * directly with a SelfTest of their own, which is how mains that take arguments are run.
 */
package dev.vuy.hvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Runs every self-test main that is in the build, each in its own JVM with working directory hvs. */
class SelfTestMainsTest {
    /** One self-test main: its class, the system properties it needs and its arguments. */
    record SelfTest(String mainClass, List<String> properties, List<String> arguments) {
        /**
         * Builds an entry for mains that take no arguments; each property is a full -D flag placed
         * before the class name.
         */
        static SelfTest of(String mainClass, String... properties) {
            return new SelfTest(mainClass, List.of(properties), List.of());
        }
    }

    /** The play area's launch flags: 64 x 100 km around x=256, z=0. */
    static final String[] BORDER_FLAGS = {"-Dhighvelocitystreaming.borderMinX=-31744",
            "-Dhighvelocitystreaming.borderMaxX=32255", "-Dhighvelocitystreaming.borderMinZ=-50000",
            "-Dhighvelocitystreaming.borderMaxZ=49999"};

    /**
     * Adding a main to this list is enough for it to run; mains that read the border properties
     * get BORDER_FLAGS.
     */
    static final List<SelfTest> SELF_TESTS = List.of(
            SelfTest.of("dev.vuy.hvs.surface.SurfaceLightCodecSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.GroundOperationsSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.HvsTextSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.HvsWorldBorderSelfTestMain", BORDER_FLAGS),
            SelfTest.of("dev.vuy.hvs.runtime.StallProofTickSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceSentHistorySelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceOverlayRegionsSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.VanillaRestoreBarrierSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.VehicleControlGraphSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.VehicleMoveColumnsSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.StallProfileSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.VehicleContinuityRecoverySelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceSpeedTierSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceVisualPlannerSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.AltitudeBubbleSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.HvsHighAltitudePolicySelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceMoveToleranceSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceBandwidthCapSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.VehicleStallResyncSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.HvsPlayAreaSelfTestMain", BORDER_FLAGS),
            SelfTest.of("dev.vuy.hvs.runtime.HvsCommandTreeSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceCompactStorageSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceRefreshStorageSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceRefreshAreaSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.runtime.SurfaceDeadlineQueueSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.network.HvsFlightProtocolSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.prebaker.HvsPrebakerSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.client.ClientNetworkTrafficSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.client.render.VanillaCoverageLatchSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.client.SurfaceClientRetentionSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.client.render.SurfaceLodBoundarySelfTestMain"),
            SelfTest.of("dev.vuy.hvs.client.render.SurfaceUploadRateLimiterSelfTestMain"),
            SelfTest.of("dev.vuy.hvs.trim.WorldTrimSelfTestMain"));

    @TestFactory
    Stream<DynamicTest> selfTestMainsPass() {
        return SELF_TESTS.stream().map(test -> DynamicTest.dynamicTest(
                test.mainClass().substring(test.mainClass().lastIndexOf('.') + 1), () -> run(test)));
    }

    static void run(SelfTest test) throws Exception {
        List<String> command = new ArrayList<>();
        // Uses the same Java installation as the JVM running the tests.
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-cp");
        // surefire.test.class.path is tried first, with the current JVM's java.class.path as the
        // fallback.
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        // Properties go before the main class so the child JVM takes them as options; arguments
        // after it reach main.
        command.addAll(test.properties());
        command.add(test.mainClass());
        command.addAll(test.arguments());
        // Stderr is merged into stdout so one stream carries all output in order.
        Process process = new ProcessBuilder(command)
                .directory(moduleDir())
                .redirectErrorStream(true)
                .start();
        // Output is read to the end before waitFor, so a child that writes a lot cannot block on a
        // full pipe while this thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exit = process.waitFor();
        // Printed whether or not the main passed, so the build log shows every run.
        System.out.println("== " + test.mainClass() + "\n" + output);
        assertEquals(0, exit, test.mainClass() + " failed:\n" + output);
    }

    /** The hvs folder: Surefire runs with it as the working directory. */
    static File moduleDir() {
        // Falls back to the absolute current directory when the basedir property is not set.
        return new File(System.getProperty("basedir", new File("").getAbsolutePath()));
    }
}
