// Stand-in for the game's class of this name: only the members this mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public RenderSetup setup() {
        return setup;
    }

    public PreparedRenderType prepare() {
        return PreparedRenderType.of(setup);
    }

    @Override
    public String toString() {
        return name;
    }
}
