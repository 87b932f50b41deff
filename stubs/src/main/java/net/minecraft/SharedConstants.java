// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft;

public final class SharedConstants {
    private SharedConstants() {
    }

    /** The game reads its version here; the stand-in has nothing to detect. */
    public static void tryDetectVersion() {
    }
}
