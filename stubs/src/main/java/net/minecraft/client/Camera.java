// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The view point: it follows the local player when updated; the far plane is the render distance. */
public class Camera {
    private float depthFar;
    private Level level;
    private Vec3 position = Vec3.ZERO;

    public void update(DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        level = client.level;
        if (client.player != null) {
            position = client.player.position();
        }
        depthFar = client.options.getEffectiveRenderDistance() * 16.0F;
    }

    public Vec3 position() {
        return position;
    }

    public float depthFar() {
        return depthFar;
    }
}
