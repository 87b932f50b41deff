package dev.vuy.hvs.client.render;

/**
 * Verifies the latch that hands a column between Surface and Vanilla.
 */
public final class VanillaCoverageLatchSelfTestMain {
    private VanillaCoverageLatchSelfTestMain() {
    }

    public static void main(String[] args) {
        // The loops below assume a hold of at least one. With a hold of 1, the first covered frame
        // already hides.
        final int hold = VanillaCoverageLatch.HOLD_FRAMES;
        require(hold >= 1, "the hold must be at least one frame");

        VanillaCoverageLatch latch = new VanillaCoverageLatch();
        final long column = 1L;

        // A column Vanilla cannot draw is never hidden, however long it waits.
        for (int frame = 0; frame < 100; frame++) {
            require(!latch.hide(column, false), "a column Vanilla cannot draw is never hidden");
        }

        // Vanilla arrives. The mesh is kept for the whole hold, then dropped,
        // and stays dropped for as long as Vanilla keeps drawing.
        for (int frame = 1; frame < hold; frame++) {
            // The hundred uncovered frames above count for nothing: frames 1 to hold - 1 of this
            // arrival still keep the mesh.
            require(!latch.hide(column, true), "the mesh is held for frame " + frame + " of the handover");
        }
        require(latch.hide(column, true), "the mesh is dropped once the hold is met");
        require(latch.hide(column, true), "and stays dropped while Vanilla keeps drawing");

        // The mesh comes straight back once Vanilla stops drawing.
        require(!latch.hide(column, false), "the mesh returns in the frame Vanilla stops");

        // And the next arrival starts the count from the beginning.
        require(latch.hide(column, true) == (hold == 1), "and the hold starts again from the beginning");

        // Columns are independent: one covered column does not hide another.
        VanillaCoverageLatch pair = new VanillaCoverageLatch();
        // After hold covered frames column 7 is hidden, so its next call must be true while column
        // 8's first call is true only for a one-frame hold.
        for (int frame = 0; frame < hold; frame++) {
            pair.hide(7L, true);
        }
        require(pair.hide(7L, true), "the covered column is hidden");
        require(pair.hide(8L, true) == (hold == 1), "its neighbour's own hold has not run yet");

        // State for columns that are gone drops out of the latch.
        VanillaCoverageLatch bounded = new VanillaCoverageLatch();
        for (long key = 0L; key < 5000L; key += 1L) {
            bounded.hide(key, true);
        }
        // Each of the 5000 keys was seen once, and after retainAbout(64) none of them may remain
        // tracked.
        bounded.retainAbout(64);
        require(bounded.tracked() == 0, "state for columns that are gone is dropped");

        System.out.printf("Vanilla coverage latch self-test passed: %d-frame handover to Vanilla, 1-frame return, "
                + "columns independent, state bounded.%n", hold);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
