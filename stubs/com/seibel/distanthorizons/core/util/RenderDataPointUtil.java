// Stand-in for Distant Horizons (written from this mod's callers): packs one render slice of a column into a long.
package com.seibel.distanthorizons.core.util;

/**
 * Layout (bit 0 = lowest): 0-3 block light, 4-7 sky light, 8-19 bottom Y, 20-31 top Y (12 bits each,
 * unsigned, the units the caller uses), 32-55 RGB, 56-59 alpha / 17 (high nibble), 60-63 material index.
 * A long of 0 is an empty slot.
 */
public final class RenderDataPointUtil {
    private RenderDataPointUtil() {
    }

    public static long createDataPoint(int yMax, int yMin, int color, int skyLight, int blockLight, int materialId) {
        return (blockLight & 0xFL)
                | (skyLight & 0xFL) << 4
                | (yMin & 0xFFFL) << 8
                | (yMax & 0xFFFL) << 20
                | (color & 0xFFFFFFL) << 32
                | ((long) (color >>> 28) & 0xF) << 56
                | (materialId & 0xFL) << 60;
    }

    public static boolean doesDataPointExist(long data) {
        return data != 0L;
    }

    public static int getYMin(long data) {
        return (int) (data >>> 8) & 0xFFF;
    }

    public static int getYMax(long data) {
        return (int) (data >>> 20) & 0xFFF;
    }

    /** ARGB; alpha comes back as a multiple of 17 (0xFF stays 0xFF). */
    public static int getColor(long data) {
        return (int) (data >>> 32) & 0xFFFFFF | ((int) (data >>> 56) & 0xF) * 17 << 24;
    }

    public static int getLightSky(long data) {
        return (int) (data >>> 4) & 0xF;
    }

    public static int getLightBlock(long data) {
        return (int) data & 0xF;
    }

    public static byte getBlockMaterialId(long data) {
        return (byte) (data >>> 60 & 0xF);
    }
}
