// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads facing the direction, or the unculled ones for null. */
    List<BakedQuad> getQuads(Direction direction);
}
