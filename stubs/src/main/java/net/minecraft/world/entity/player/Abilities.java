// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    private float flyingSpeed = 0.05F;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float flyingSpeed) {
        this.flyingSpeed = flyingSpeed;
    }
}
