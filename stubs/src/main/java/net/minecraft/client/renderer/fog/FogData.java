// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float renderDistanceStart;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
