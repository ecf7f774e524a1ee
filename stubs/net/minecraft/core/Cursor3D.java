// Stand-in for Minecraft (written from this mod's callers): the cell a box sweep is at.
package net.minecraft.core;

public class Cursor3D {
    private final int x, y, z;

    public Cursor3D(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public int nextX() { return x; }
    public int nextY() { return y; }
    public int nextZ() { return z; }
}
