// Stand-in for the game's interface of this name: only the members this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter {
    /** The loaded chunk whose blocks collide there, or null (nothing collides where no chunk is loaded). */
    ChunkAccess getChunkForCollisions(int chunkX, int chunkZ);

    /** A full-block box for every block that blocks motion and touches the box, from the loaded chunks. */
    default Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        int minX = (int) Math.floor(box.minX - 1.0E-7);
        int maxX = (int) Math.floor(box.maxX + 1.0E-7);
        int minY = (int) Math.floor(box.minY - 1.0E-7);
        int maxY = (int) Math.floor(box.maxY + 1.0E-7);
        int minZ = (int) Math.floor(box.minZ - 1.0E-7);
        int maxZ = (int) Math.floor(box.maxZ + 1.0E-7);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                ChunkAccess chunk = getChunkForCollisions(x >> 4, z >> 4);
                for (int y = minY; chunk != null && y <= maxY; y++) {
                    if (chunk.getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                        shapes.add(Shapes.box(x, y, z, x + 1.0, y + 1.0, z + 1.0));
                    }
                }
            }
        }
        return shapes;
    }
}
