// Stand-in for Minecraft (written from this mod's callers): a dimension's sky and fog look.
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    /** Whether thick fog surrounds the player (the Nether's look); the Overworld has none. */
    public boolean foggy;

    public boolean isFoggyAt(int x, int z) { return foggy; }
}
