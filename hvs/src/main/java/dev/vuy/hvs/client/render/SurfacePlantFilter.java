/*
 * Decides per block id string whether a material is plant-like, so surface meshes leave it out of
 * obstacles. It parses the id, looks it up in the block registry, and tests the block against a
 * set of plant block classes. Results are memoised in a concurrent map keyed by the id.
 * hiddenPalette turns a whole palette into flags indexed like the palette.
 */
package dev.vuy.hvs.client.render;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BaseCoralPlantTypeBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.BigDripleafStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HangingMossBlock;
import net.minecraft.world.level.block.HangingRootsBlock;
import net.minecraft.world.level.block.MultifaceBlock;
import net.minecraft.world.level.block.SporeBlossomBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.VineBlock;

public final class SurfacePlantFilter {
    private static final ConcurrentHashMap<String, Boolean> CACHE = new ConcurrentHashMap<>();

    private SurfacePlantFilter() {}

    /**
     * The check and the put are separate steps, so two threads that both miss may each classify
     * the id. They compute the same answer, and the later put keeps it.
     */
    public static boolean hidden(String materialId) {
        Boolean cached = CACHE.get(materialId);
        if (cached != null) {
            return cached;
        }
        boolean hidden = classify(materialId);
        CACHE.put(materialId, hidden);
        return hidden;
    }

    /**
     * Index i of the result matches palette index i, which is how meshing indexes it by material
     * byte.
     */
    public static boolean[] hiddenPalette(List<String> palette) {
        boolean[] hidden = new boolean[palette.size()];
        for (int i = 0; i < hidden.length; i++) {
            hidden[i] = hidden(palette.get(i));
        }
        return hidden;
    }

        /**
         * An unparsable id or one missing from the registry is not hidden, so such materials stay
         * visible as obstacles.
         */
        private static boolean classify(String materialId) {
                Identifier id = Identifier.tryParse(materialId);
                if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                        return false;
                }
                Block block = BuiltInRegistries.BLOCK.getValue(id);
                // These are instanceof tests, so any block subclassing one of these types also
                // counts as a plant.
                return block instanceof VegetationBlock
                                || block instanceof SugarCaneBlock
                                || block instanceof GrowingPlantBlock
                                || block instanceof VineBlock
                                || block instanceof MultifaceBlock
                                || block instanceof HangingRootsBlock
                                || block instanceof HangingMossBlock
                                || block instanceof SporeBlossomBlock
                                || block instanceof BambooStalkBlock
                                || block instanceof BambooSaplingBlock
                                || block instanceof CocoaBlock
                                || block instanceof BigDripleafBlock
                                || block instanceof BigDripleafStemBlock
                                || block instanceof BaseCoralPlantTypeBlock;
        }
}
