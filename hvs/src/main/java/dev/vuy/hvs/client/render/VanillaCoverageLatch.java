package dev.vuy.hvs.client.render;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

/**
 * Hysteresis for hiding sections covered by vanilla terrain: a section only hides after it has been
 * covered for {@link #HOLD_FRAMES} consecutive frames, and uncovers immediately.
 */
public final class VanillaCoverageLatch {
    /**
     * Read once at class load. Values below 1 are raised to 1, so hiding always takes at least one
     * covered frame; the default is 6.
     */
    public static final int HOLD_FRAMES = Math.max(1, Integer.getInteger("highvelocitystreaming.lodHandoverFrames", 6));

    private final Long2IntOpenHashMap coveredFrames = new Long2IntOpenHashMap();

    public VanillaCoverageLatch() {
        coveredFrames.defaultReturnValue(0);
    }

    /** Returns whether the section should hide this frame. */
    public boolean hide(long columnKey, boolean coveredNow) {
        if (!coveredNow) {
            coveredFrames.remove(columnKey);
            return false;
        }
        // Unseen keys read as 0 through the default return value set in the constructor.
        int held = coveredFrames.get(columnKey);
        // The counter stops growing once it reaches the limit. With HOLD_FRAMES 6, the sixth
        // consecutive covered call is the first to return true.
        if (held >= HOLD_FRAMES) {
            return true;
        }
        held++;
        coveredFrames.put(columnKey, held);
        return held >= HOLD_FRAMES;
    }

    /** Clears all counters once the map grows well beyond the number of resident meshes. */
    public void retainAbout(int residentMeshes) {
        // Example: 100 resident meshes allow 456 counters before a full reset. A reset restarts
        // the hold for sections that are still covered.
        if (coveredFrames.size() > residentMeshes * 2 + 256) {
            coveredFrames.clear();
        }
    }

    public void clear() {
        coveredFrames.clear();
    }

    public int tracked() {
        return coveredFrames.size();
    }
}
