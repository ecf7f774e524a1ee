// Stand-in for Minecraft (written from this mod's callers): a chunk's column coordinates.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x, z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }
    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }
    public ChunkPos(long key) { this(getX(key), getZ(key)); }

    public static long asLong(int x, int z) { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    public static int getX(long key) { return (int) key; }
    public static int getZ(long key) { return (int) (key >>> 32); }
    public long toLong() { return asLong(x, z); }
    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }
    public int getBlockX(int offset) { return getMinBlockX() + offset; }
    public int getBlockZ(int offset) { return getMinBlockZ() + offset; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.x == x && p.z == z; }
    /**
     * Hashes to x XOR z here, while Minecraft's ChunkPos mixes both coordinates with multiply-add
     * steps, so the hash values differ.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
