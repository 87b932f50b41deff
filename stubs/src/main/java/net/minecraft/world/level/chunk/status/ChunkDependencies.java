// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.level.chunk.status;

public record ChunkDependencies(int radius) {
    public int getRadius() {
        return radius;
    }
}
