// Stand-in for the game's class of this name: the few blocks the flat generator places, registered
// under their game ids, and any other block a stored chunk names, registered when first met (air,
// a liquid or a solid block by its name); only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", new Block(true, false, false));
    public static final Block STONE = register("stone", new Block(false, true, false));
    public static final Block DIRT = register("dirt", new Block(false, true, false));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(false, true, false));
    public static final Block BEDROCK = register("bedrock", new Block(false, true, false));
    public static final Block WATER = register("water", new Block(false, false, true));

    private Blocks() {
    }

    /** The block registered under the id; a block not yet registered is registered now. */
    public static synchronized Block byId(Identifier id) {
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (block == null) {
            String path = id.getPath();
            boolean air = path.equals("air") || path.equals("cave_air") || path.equals("void_air");
            boolean liquid = path.equals("water") || path.equals("lava");
            block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(air, !air && !liquid, liquid));
        }
        return block;
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(id), block);
    }
}
