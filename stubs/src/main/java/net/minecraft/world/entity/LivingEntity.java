// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public double getAttributeValue(Attribute attribute) {
        return attribute.defaultValue();
    }

    public boolean isFallFlying() {
        return false;
    }

}
