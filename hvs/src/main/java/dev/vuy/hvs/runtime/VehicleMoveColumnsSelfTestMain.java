package dev.vuy.hvs.runtime;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Locale;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

public final class VehicleMoveColumnsSelfTestMain {
    private VehicleMoveColumnsSelfTestMain() {
    }

    public static void main(final String[] args) {
        // A cabin-sized box, 10 wide, sat in the origin column.
        final AABB box = new AABB(3.0, 100.0, 3.0, 13.0, 103.0, 13.0);

        final LongSet still = VehicleMoveColumns.swept(box, 0.0, 0.0);
        require(still.size() == 1 && still.contains(ChunkPos.pack(0, 0)),
                "at rest, one column");

        // 16.5 blocks in one tick is 330 b/s. The far edge moves from 13 to 29.5, which is column
        // 1. The near edge stays at 3, which is column 0.
        final LongSet east = VehicleMoveColumns.swept(box, 16.5, 0.0);
        require(east.contains(ChunkPos.pack(0, 0)) && east.contains(ChunkPos.pack(1, 0)),
                "an eastward move touches the origin column and the next");
        require(east.size() == 2,
                "an eastward move must not touch Z neighbours, got " + east.size());

        // The near edge goes to 3 - 16.5 = -13.5, which floors into column -1.
        final LongSet west = VehicleMoveColumns.swept(box, -16.5, 0.0);
        require(west.contains(ChunkPos.pack(-1, 0)) && west.contains(ChunkPos.pack(0, 0)) && west.size() == 2,
                "a westward move touches the column behind");

        // Both at once is the 2x2 block of columns it actually crossed.
        final LongSet diagonal = VehicleMoveColumns.swept(box, 16.5, 16.5);
        require(diagonal.size() == 4,
                "a diagonal sweep covers the 2x2 block of columns, got " + diagonal.size());

        // A box whose far edge sits exactly on a chunk boundary, in X and Z,
        // counts as touching the columns on both sides even at rest.
        final AABB flush = new AABB(6.0, 100.0, 6.0, 16.0, 103.0, 16.0);
        // The far edges at 16.0 floor to column 1, so the box spans columns 0 and 1 on both axes,
        // giving 2x2 = 4 columns.
        final LongSet touching = VehicleMoveColumns.swept(flush, 0.0, 0.0);
        require(touching.size() == 4,
                "a box whose far edge sits on the boundary touches both sides, got " + touching.size());

        // A 200-block burst in one move.
        final LongSet burst = VehicleMoveColumns.swept(box, 200.0, 0.0);
        // X runs from 3 to 213, which is columns 0 through 13, making 14 columns. Z stays in one
        // column.
        require(burst.size() == 14, "a 200-block sweep spans 14 columns, got " + burst.size());

        System.out.printf(Locale.ROOT,
                "Vehicle move columns self-test passed: one tick at 330 b/s touches %d columns%n",
                east.size());
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
