// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/** A key binding; the host presses it with {@link #click()}. */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int defaultKey;
    private final Category category;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int defaultKey, Category category) {
        this.name = name;
        this.type = type;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public int getDefaultKey() {
        return defaultKey;
    }

    public Category getCategory() {
        return category;
    }

    public synchronized void click() {
        clickCount++;
    }

    public synchronized boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public enum Category {
        MOVEMENT,
        MISC,
        DEBUG
    }
}
