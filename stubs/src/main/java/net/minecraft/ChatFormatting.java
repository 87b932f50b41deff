// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft;

public enum ChatFormatting {
    RED, YELLOW
}
