// Stand-in for Minecraft (written from this mod's callers): the fog modes.
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode { FOG_SKY, FOG_TERRAIN }
}
