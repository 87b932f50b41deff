package dev.vuy.hvs.runtime;

import java.util.Locale;

/*
 * Region discovery parses `r.<x>.<z>.sfr` back out of directory listings, so
 * the shapes of names we must NOT treat as regions matter as much as the ones
 * we must, including the `.legacy-tmp` and `.hvs-legacy-stage` files that can
 * sit beside the live ones.
 */
public final class SurfaceOverlayRegionsSelfTestMain {
    private SurfaceOverlayRegionsSelfTestMain() {
    }

    public static void main(String[] arguments) {
        /* Neighbours and the world origin, where a sign bug hides. */
        for (int[] region : new int[][]{{0, 0}, {1, 2}, {-1, -7}, {-68, 98}, {97, -62}}) {
            String name = SurfaceOverlayRegions.fileName(region[0], region[1]);
            // The boxed Long lets null mean "not a region" without reserving any key value.
            Long key = SurfaceOverlayRegions.parse(name);
            require(key != null, name + " must parse");
            expect(region[0], SurfaceOverlayRegions.regionX(key), "region X of " + name);
            expect(region[1], SurfaceOverlayRegions.regionZ(key), "region Z of " + name);
        }

        /* Negative coordinates keep their signs in both directions. */
        expect("r.-1.-7.sfr", SurfaceOverlayRegions.fileName(-1, -7), "negative names keep their signs");
        Long negative = SurfaceOverlayRegions.parse("r.-1.-7.sfr");
        require(negative != null, "a doubly negative region parses");
        expect(-1, SurfaceOverlayRegions.regionX(negative), "leading negative coordinate");
        expect(-7, SurfaceOverlayRegions.regionZ(negative), "trailing negative coordinate");
        /* Swapping the signs is a different region, not the same key. */
        require(!SurfaceOverlayRegions.parse("r.-1.0.sfr").equals(SurfaceOverlayRegions.parse("r.0.-1.sfr")),
                "region -1,0 and 0,-1 are different keys");

        /* Names that are not regions must never parse as one. */
        String[] notRegions = {
                "r.0.0.sfr.legacy-tmp", ".r.0.0.sfr.legacy-tmp", ".hvs-legacy-stage",
                "r.0.0.mca", "r.0.sfr", "r.0.0.0.sfr", "r..0.sfr", "r.-.0.sfr",
                "r.+1.0.sfr", "r.01.0.sfr", "r.-0.0.sfr", "r.0.0sfr", "r.sfr", "sfr", ""
        };
        // Leading zeros and a plus sign are refused. This keeps one spelling per region, so a key
        // never comes from two different file names.
        for (String name : notRegions) {
            require(SurfaceOverlayRegions.parse(name) == null, name + " must not be read as a region");
        }
        // A null name must return null rather than throw.
        require(SurfaceOverlayRegions.parse(null) == null, "a null name must not throw");
        /* Number-shaped but out of int range: not a region coordinate. */
        require(SurfaceOverlayRegions.parse("r.99999999999.0.sfr") == null, "an out-of-range coordinate is not a region");

        // The two extra counted names are the null and the out-of-range one.
        System.out.printf(Locale.ROOT,
                "Surface overlay region self-test passed: signed names round trip, %d non-region names rejected.%n",
                notRegions.length + 2);
    }

    private static void expect(int expected, int actual, String what) {
        if (expected != actual) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }

    private static void expect(String expected, String actual, String what) {
        if (!expected.equals(actual)) {
            throw new AssertionError("expected " + expected + " for " + what + " but got " + actual);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
