// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.server;

import net.minecraft.world.entity.EntityType;

public final class Bootstrap {
    private Bootstrap() {
    }

    /** Fills the built-in registries (here: the entity types); safe to call more than once. */
    public static void bootStrap() {
        EntityType.bootstrap();
    }
}
