/*
 * Checks which chunk offsets VanillaTerrainCoverage.covers reports as drawn under the cylindrical
 * rule (SODIUM) and the other rule (VANILLA), and throws AssertionError at the first expectation
 * that fails. Each check goes through a helper that fixes the camera at (8, 80, 8) and the terrain
 * between heights 60 and 70, so only the offset, view distance and rule change. main runs the
 * checks in order and prints the success line only if none of them throws.
 */
package dev.vuy.hvs.client.render;

import java.util.Locale;

public final class SurfaceLodBoundarySelfTestMain {
    /**
     * These flags are passed as the cylindrical argument of covers, so SODIUM selects the
     * cylindrical rule and VANILLA the other one.
     */
    private static final boolean SODIUM = true;
    private static final boolean VANILLA = false;
    private static final double CAMERA_X = 8.0D;
    private static final double CAMERA_Z = 8.0D;
    private static final double CAMERA_Y = 80.0D;
    private static final int TERRAIN_MIN = 60;
    private static final int TERRAIN_MAX = 70;

    private SurfaceLodBoundarySelfTestMain() {
    }

    public static void main(final String[] args) {
        straightAheadIsUnchanged();
        cornersAreNoLongerDropped();
        sodiumIsInsideVanilla();
        theCylinderHasAFloor();
        reportTheOldHole();
        System.out.println("Surface LOD boundary self-test passed");
    }

    private static void straightAheadIsUnchanged() {
        for (final int viewDistance : new int[]{8, 12, 16, 32}) {
            for (final boolean renderer : new boolean[]{SODIUM, VANILLA}) {
                // Both rules must draw every offset from 0 through viewDistance along +x and along
                // -z, and neither may draw the ring just past it on +x or +z. For vd 8, (8,0) is
                // drawn and (9,0) is not.
                for (int d = 0; d <= viewDistance; ++d) {
                    require(covers(d, 0, viewDistance, renderer), viewDistance, d, renderer, "axis is Vanilla's");
                    require(covers(0, -d, viewDistance, renderer), viewDistance, d, renderer, "axis is Vanilla's");
                }
                require(!covers(viewDistance + 1, 0, viewDistance, renderer), viewDistance, viewDistance + 1, renderer,
                        "first horizon ring");
                require(!covers(0, viewDistance + 1, viewDistance, renderer), viewDistance, viewDistance + 1, renderer,
                        "first horizon ring");
            }
        }
    }

    private static void cornersAreNoLongerDropped() {
        // At vd 16, neither rule may draw the square's corner (16,16), and the diagonal cut-off
        // differs by rule. SODIUM keeps (11,11) but drops (12,12), while VANILLA keeps (12,12) but
        // drops (13,13).
        require(!covers(16, 16, 16, SODIUM), 16, 16, SODIUM, "square corner is not Vanilla's");
        require(!covers(16, 16, 16, VANILLA), 16, 16, VANILLA, "square corner is not Vanilla's");
        require(covers(11, 11, 16, SODIUM), 16, 11, SODIUM, "inside the cylinder");
        require(!covers(12, 12, 16, SODIUM), 16, 12, SODIUM, "outside the cylinder");
        require(covers(12, 12, 16, VANILLA), 16, 12, VANILLA, "inside the disc");
        require(!covers(13, 13, 16, VANILLA), 16, 13, VANILLA, "outside the disc");
    }

    private static void sodiumIsInsideVanilla() {
        // Counts offsets that VANILLA draws but SODIUM does not. The scan runs two chunks past
        // viewDistance so that both outer edges are included.
        int strictlySmaller = 0;
        for (final int viewDistance : new int[]{8, 16, 32}) {
            for (int dz = -viewDistance - 2; dz <= viewDistance + 2; ++dz) {
                for (int dx = -viewDistance - 2; dx <= viewDistance + 2; ++dx) {
                    final boolean sodium = covers(dx, dz, viewDistance, SODIUM);
                    final boolean plain = covers(dx, dz, viewDistance, VANILLA);
                    // Any offset SODIUM draws must also be drawn by VANILLA. The distance reported
                    // in the message is the larger of |dx| and |dz|.
                    require(!sodium || plain, viewDistance, Math.max(Math.abs(dx), Math.abs(dz)), SODIUM,
                            String.format(Locale.ROOT, "Sodium claims (%d,%d) that Vanilla does not", dx, dz));
                    if (plain && !sodium) {
                        ++strictlySmaller;
                    }
                }
            }
        }
        require(strictlySmaller > 0, 0, 0, SODIUM, "the two rules must not be the same set");
    }

    private static void theCylinderHasAFloor() {
        // 80 + 16 * 16 - 2 = 334, which puts the camera 264 blocks above the terrain top of 70,
        // directly over chunk (0,0).
        final double aboveEverything = CAMERA_Y + 16.0D * 16.0D - 2.0D;
        // At vd 16, SODIUM must drop the chunk for a camera at 334 but keep it for a camera at
        // 170, while VANILLA must keep it at 334. So only the cylindrical rule may depend on
        // camera height.
        require(!VanillaTerrainCoverage.covers(0, 0, TERRAIN_MIN, TERRAIN_MAX, CAMERA_X, aboveEverything, CAMERA_Z,
                16, SODIUM), 16, 0, SODIUM, "Sodium still drawing terrain a render distance below the camera");
        require(VanillaTerrainCoverage.covers(0, 0, TERRAIN_MIN, TERRAIN_MAX, CAMERA_X, 170.0D, CAMERA_Z,
                16, SODIUM), 16, 0, SODIUM, "Sodium dropped terrain well inside the cylinder");
        require(VanillaTerrainCoverage.covers(0, 0, TERRAIN_MIN, TERRAIN_MAX, CAMERA_X, aboveEverything, CAMERA_Z,
                16, VANILLA), 16, 0, VANILLA, "Vanilla's disc must not depend on altitude");
    }

    private static void reportTheOldHole() {
        for (final int viewDistance : new int[]{8, 16}) {
            for (final boolean renderer : new boolean[]{SODIUM, VANILLA}) {
                // Counts the cells of the (2 * vd + 1)-wide square that the rule does not draw:
                // 289 cells for vd 8 and 1089 for vd 16. Every case must leave at least one cell
                // undrawn.
                int square = 0;
                int dropped = 0;
                for (int dz = -viewDistance; dz <= viewDistance; ++dz) {
                    for (int dx = -viewDistance; dx <= viewDistance; ++dx) {
                        ++square;
                        if (!covers(dx, dz, viewDistance, renderer)) {
                            ++dropped;
                        }
                    }
                }
                System.out.printf(Locale.ROOT,
                        "  vd=%-2d %-7s: %d of %d chunks inside the square were drawn by nobody (%.0f%%)%n",
                        viewDistance, renderer ? "sodium" : "vanilla", dropped, square, 100.0D * dropped / square);
                require(dropped > 0, viewDistance, 0, renderer, "the square rule must have left a hole");
            }
        }
    }

    private static boolean covers(final int dx, final int dz, final int viewDistanceChunks, final boolean cylindrical) {
        return VanillaTerrainCoverage.covers(dx, dz, TERRAIN_MIN, TERRAIN_MAX, CAMERA_X, CAMERA_Y, CAMERA_Z,
                viewDistanceChunks, cylindrical);
    }

    /**
     * Throws AssertionError, tagged with view distance, distance and rule name, when condition is
     * false. Callers with no meaningful distance pass 0. Locale.ROOT keeps the message format
     * independent of the default locale.
     */
    private static void require(final boolean condition, final int viewDistance, final int distance,
                                final boolean renderer, final String what) {
        if (!condition) {
            throw new AssertionError(String.format(Locale.ROOT,
                    "vd=%d distance=%d renderer=%s (%s)",
                    viewDistance, distance, renderer ? "sodium" : "vanilla", what));
        }
    }
}
