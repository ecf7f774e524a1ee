// Stand-in for Distant Horizons (written from this mod's callers): the material a block is drawn as; index is what a render data point stores.
package com.seibel.distanthorizons.api.enums.rendering;

public enum EDhApiBlockMaterial {
    DIRT, STONE, GRASS, SAND, SNOW, WATER, TERRACOTTA, DEEPSLATE, NETHER_STONE;

    public final byte index = (byte) ordinal();
}
