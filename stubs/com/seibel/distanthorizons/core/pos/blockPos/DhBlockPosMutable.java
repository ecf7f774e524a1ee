// Stand-in for Distant Horizons (written from this mod's callers): a mutable block position.
package com.seibel.distanthorizons.core.pos.blockPos;

public class DhBlockPosMutable {
    private int x;
    private int y;
    private int z;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setZ(int z) {
        this.z = z;
    }
}
