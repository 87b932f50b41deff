// Stand-in for the game's class of this name: a placeholder engine with full sky light and no
// block light; only the members this mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return layer == LightLayer.SKY ? pos -> 15 : pos -> 0;
    }
}
