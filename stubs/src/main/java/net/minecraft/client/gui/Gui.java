// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The in-game GUI: each frame's extraction goes into {@link #graphics()} and ends with the cursor. */
public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final GuiGraphicsExtractor graphics;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.graphics = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(),
                minecraft.getWindow().getGuiScaledHeight());
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public GuiGraphicsExtractor graphics() {
        return graphics;
    }

    public void extractRenderState(DeltaTracker deltaTracker, boolean renderHud, boolean renderScreens) {
        graphics.clear();
        graphics.applyCursor(minecraft.getWindow());
    }

    public static final class Hud {
        public boolean isHidden() {
            return false;
        }
    }
}
