// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.List;

/** Collects what a frame's GUI asks to draw; only the text is kept, so a test can read it back. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final List<String> texts = new ArrayList<>();
    private int cursorApplications;

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public void nextStratum() {
    }

    public void fill(int left, int top, int right, int bottom, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        texts.add(text);
    }

    public void applyCursor(Window window) {
        cursorApplications++;
    }

    public List<String> texts() {
        return texts;
    }

    public int cursorApplications() {
        return cursorApplications;
    }

    public void clear() {
        texts.clear();
    }
}
