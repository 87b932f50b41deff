// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final double BIG = Double.MAX_VALUE;
    /**
     * Bounded by Double.MAX_VALUE here, whereas the game's INFINITY has infinite bounds.
     */
    public static final VoxelShape INFINITY = box(-BIG, -BIG, -BIG, BIG, BIG, BIG);
    private static final VoxelShape EMPTY = new VoxelShape() {
        @Override
        public boolean contains(double x, double y, double z) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public AABB bounds() {
            // The game's empty shape throws on bounds(), but this one gives a zero box.
            return new AABB(0, 0, 0, 0, 0, 0);
        }
    };

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    }

    public static VoxelShape create(AABB box) {
        return box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ);
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        AABB box = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        return new VoxelShape() {
            @Override
            public boolean contains(double x, double y, double z) {
                return x >= box.minX && x < box.maxX && y >= box.minY && y < box.maxY && z >= box.minZ && z < box.maxZ;
            }

            @Override
            public boolean isEmpty() {
                return !(box.maxX > box.minX && box.maxY > box.minY && box.maxZ > box.minZ);
            }

            @Override
            public AABB bounds() {
                return box;
            }
        };
    }

    public static VoxelShape join(VoxelShape first, VoxelShape second, BooleanOp op) {
        return new VoxelShape() {
            @Override
            public boolean contains(double x, double y, double z) {
                return op.apply(first.contains(x, y, z), second.contains(x, y, z));
            }

            @Override
            public boolean isEmpty() {
                // Judged only from which inputs are empty, unlike the game, which computes the
                // merged shape.
                return first.isEmpty() && second.isEmpty() || !op.apply(true, false) && second.isEmpty();
            }

            @Override
            public AABB bounds() {
                return op.apply(false, true) ? INFINITY.bounds() : first.bounds();
            }
        };
    }
}
