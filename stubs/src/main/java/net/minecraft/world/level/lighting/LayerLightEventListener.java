// Stand-in for the game's interface of this name: only the members this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
