// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.commands;

/** The registries commands are built against; nothing of it is read here. */
public interface CommandBuildContext {
}
