// Stand-in for Minecraft (written from this mod's callers): quarter-block (biome cell) coordinates.
package net.minecraft.core;

public final class QuartPos {
    public static int fromBlock(int block) { return block >> 2; }
}
