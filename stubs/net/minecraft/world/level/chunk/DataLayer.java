// Stand-in for Minecraft (written from this mod's callers): one light level (0-15) per block of a section.
package net.minecraft.world.level.chunk;

public class DataLayer {
    private final byte[] values = new byte[4096];

    public int get(int x, int y, int z) { return values[(y << 8) | (z << 4) | x]; }
    public void set(int x, int y, int z, int value) { values[(y << 8) | (z << 4) | x] = (byte) value; }
}
