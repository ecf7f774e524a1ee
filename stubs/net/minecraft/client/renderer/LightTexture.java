// Stand-in for Minecraft (written from this mod's callers): the lightmap and how a light pair is packed for it.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block light in the low 16 bits and sky light in the high 16, each level scaled to 0-240. */
    public static int pack(int block, int sky) { return block << 4 | sky << 20; }

    /** Binds the lightmap: GL state, which the stand-in does not have. */
    public void turnOnLightLayer() { }
}
