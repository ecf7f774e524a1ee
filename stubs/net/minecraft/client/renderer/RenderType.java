// Stand-in for Minecraft (written from this mod's callers): a named chunk render layer.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private final String name;

    private RenderType(String name) { this.name = name; }

    public static RenderType solid() { return SOLID; }
    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }
    public static RenderType translucent() { return TRANSLUCENT; }
    /** The layer's GL state (blending, depth, textures): none to set without a GL context. */
    public void setupRenderState() { }
    public void clearRenderState() { }

    @Override public String toString() { return name; }
}
