// Stand-in for Minecraft (written from this mod's callers): a GPU texture known by its id (minimal; written by the DH helper for Iris PBR holders).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    /** The GL texture id; -1 until one is assigned. */
    protected int id = -1;

    public int getId() {
        return id;
    }
}
