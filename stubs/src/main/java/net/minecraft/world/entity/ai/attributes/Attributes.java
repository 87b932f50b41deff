// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

public final class Attributes {
    public static final Attribute AIR_DRAG_MODIFIER = new Attribute("air_drag_modifier", 1.0);

    private Attributes() {
    }
}
