// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public CameraRenderState cameraRenderState = new CameraRenderState();
}
