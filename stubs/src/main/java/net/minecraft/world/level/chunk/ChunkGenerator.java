// Stand-in for the game's class of this name: fills a new chunk's blocks. The stand-in levels use
// the flat generator unless the host gives them another (one that reads region files, say).
package net.minecraft.world.level.chunk;

@FunctionalInterface
public interface ChunkGenerator {
    /** Bedrock at the bottom, stone up to y 59, dirt to 62 and grass at 63, filled by cells. */
    ChunkGenerator FLAT = new net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator();

    void fill(ChunkAccess chunk);
}
