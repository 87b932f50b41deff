// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = new MappedRegistry<>(Registries.BLOCK);
    public static final Registry<net.minecraft.server.level.TicketType> TICKET_TYPE = new MappedRegistry<>(Registries.TICKET_TYPE);

    static {
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
