// Stand-in for Distant Horizons (written from this mod's callers): a section position packed into a long.
package com.seibel.distanthorizons.core.pos;

/** Layout: bits 56-63 detail level (section width is 2^level blocks), 28-55 x, 0-27 z (signed). */
public final class DhSectionPos {
    private DhSectionPos() {
    }

    public static long encode(byte detailLevel, int x, int z) {
        return (long) (detailLevel & 0xFF) << 56 | (x & 0xFFFFFFFL) << 28 | (z & 0xFFFFFFFL);
    }

    public static byte getDetailLevel(long pos) {
        return (byte) (pos >>> 56);
    }

    public static int getX(long pos) {
        return (int) (pos << 8 >> 36);
    }

    public static int getZ(long pos) {
        return (int) (pos << 36 >> 36);
    }

    public static int getMinCornerBlockX(long pos) {
        return getX(pos) << getDetailLevel(pos);
    }

    public static int getMinCornerBlockZ(long pos) {
        return getZ(pos) << getDetailLevel(pos);
    }
}
