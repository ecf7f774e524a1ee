// Stand-in for Distant Horizons (written from this mod's callers): how a full-data column was compressed; value is the stored byte.
package com.seibel.distanthorizons.api.enums.config;

public enum EDhApiWorldCompressionMode {
    MERGE_SAME_BLOCKS, VISUALLY_EQUAL;

    public final byte value = (byte) ordinal();
}
