// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
