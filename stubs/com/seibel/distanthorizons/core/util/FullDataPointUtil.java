// Stand-in for Distant Horizons (written from this mod's callers): packs one full-data point (a run of one block in a column) into a long.
package com.seibel.distanthorizons.core.util;

/**
 * Layout (bit 0 = lowest): 0-23 mapping id, 24-35 height in blocks, 36-47 bottom Y above the level's
 * minimum, 48-51 block light, 52-55 sky light.
 */
public final class FullDataPointUtil {
    private FullDataPointUtil() {
    }

    public static long encode(int id, int height, int bottomY, int blockLight, int skyLight) {
        return (id & 0xFFFFFFL)
                | (height & 0xFFFL) << 24
                | (bottomY & 0xFFFL) << 36
                | (blockLight & 0xFL) << 48
                | (skyLight & 0xFL) << 52;
    }

    public static int getId(long data) {
        return (int) data & 0xFFFFFF;
    }

    public static int getHeight(long data) {
        return (int) (data >>> 24) & 0xFFF;
    }

    public static int getBottomY(long data) {
        return (int) (data >>> 36) & 0xFFF;
    }

    public static int getBlockLight(long data) {
        return (int) (data >>> 48) & 0xF;
    }

    public static int getSkyLight(long data) {
        return (int) (data >>> 52) & 0xF;
    }
}
