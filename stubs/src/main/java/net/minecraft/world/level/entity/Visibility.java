// Stand-in for the game's enum of this name: only the members this mod calls.
package net.minecraft.world.level.entity;

public enum Visibility {
    HIDDEN(false, false),
    TRACKED(true, false),
    TICKING(true, true);

    private final boolean accessible;
    private final boolean ticking;

    Visibility(boolean accessible, boolean ticking) {
        this.accessible = accessible;
        this.ticking = ticking;
    }

    public boolean isAccessible() {
        return accessible;
    }

    public boolean isTicking() {
        return ticking;
    }
}
