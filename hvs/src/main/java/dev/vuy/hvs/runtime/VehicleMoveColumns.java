package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

/** The chunk columns a vehicle's box touches on its way through one move. */
public final class VehicleMoveColumns {
    private VehicleMoveColumns() {
    }

    /**
     * Columns (as {@link ChunkPos#pack} keys) that the box's XZ footprint touches as it moves by
     * (dx, dz): per axis from the lower edge before or after the move to the upper one, inclusive,
     * so an edge that sits on a chunk boundary touches the column beyond it.
     */
    public static LongSet swept(AABB box, double dx, double dz) {
        int fromX = (int) Math.floor(Math.min(box.minX, box.minX + dx)) >> 4;
        int toX = (int) Math.floor(Math.max(box.maxX, box.maxX + dx)) >> 4;
        int fromZ = (int) Math.floor(Math.min(box.minZ, box.minZ + dz)) >> 4;
        int toZ = (int) Math.floor(Math.max(box.maxZ, box.maxZ + dz)) >> 4;
        LongSet columns = new LongOpenHashSet();
        for (int x = fromX; x <= toX; x++) {
            for (int z = fromZ; z <= toZ; z++) {
                columns.add(ChunkPos.pack(x, z));
            }
        }
        return columns;
    }
}
