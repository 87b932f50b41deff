// Stand-in for the game's class of this name: a placeholder value behind biome holders.
package net.minecraft.world.level.biome;

public class Biome {
    /** The default water colour (0x3F76E4); biomes here carry no climate. */
    public int getWaterColor() {
        return 0x3F76E4;
    }
}
