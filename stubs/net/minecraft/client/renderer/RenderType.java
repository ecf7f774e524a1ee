// Stand-in for Minecraft (written from this mod's callers): a named chunk render layer.
package net.minecraft.client.renderer;

public class RenderType {
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private final String name;

    private RenderType(String name) { this.name = name; }

    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }

    @Override public String toString() { return name; }
}
