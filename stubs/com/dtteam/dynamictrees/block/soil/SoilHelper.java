// Stand-in for Dynamic Trees (written from this mod's callers): the registered soil kinds by primitive block.
package com.dtteam.dynamictrees.block.soil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public final class SoilHelper {
    static final Map<Block, SoilProperties> SOILS = new ConcurrentHashMap<>();

    private SoilHelper() { }

    public static boolean isSoilRegistered(Block block) { return SOILS.containsKey(block); }
    /** Null when the block is no registered soil. */
    public static SoilProperties getProperties(Block block) { return SOILS.get(block); }
}
