// Stand-in for Dynamic Trees (written from this mod's callers): aerial roots soil; only its block type is named.
package com.dtteam.dynamictrees.block.soil;

import net.minecraft.world.level.block.Block;

public final class AerialRootsSoilProperties {
    private AerialRootsSoilProperties() { }

    public static class RootSoilBlock extends SoilBlock {
        public RootSoilBlock(Properties properties, Block primitiveSoilBlock) { super(properties, primitiveSoilBlock); }
    }
}
