// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public boolean mayFly() {
        return abilities.mayfly;
    }

    public void onUpdateAbilities() {
    }

    /** Players tick wherever they are, loaded chunk or not. */
    @Override
    public boolean isAlwaysTicking() {
        return true;
    }

    public boolean isSpectator() {
        return false;
    }
}
