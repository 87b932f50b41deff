// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.gui;

/** Fixed-width text: every character is 6 pixels wide. */
public final class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }
}
