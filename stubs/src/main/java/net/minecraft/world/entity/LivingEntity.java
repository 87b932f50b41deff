// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, Double> attributes = new HashMap<>();

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public double getAttributeValue(Attribute attribute) {
        return attributes.getOrDefault(attribute, attribute.defaultValue());
    }

    public boolean isFallFlying() {
        return false;
    }

    public void setAttributeValue(Attribute attribute, double value) {
        attributes.put(attribute, value);
    }
}
