// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends Screen {
}
