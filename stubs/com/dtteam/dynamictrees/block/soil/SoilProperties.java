// Stand-in for Dynamic Trees (written from this mod's callers): a soil kind, registered for its primitive block when made.
package com.dtteam.dynamictrees.block.soil;

import net.minecraft.world.level.block.state.BlockState;

public class SoilProperties {
    private final SoilBlock soilBlock;

    public SoilProperties(SoilBlock soilBlock) {
        this.soilBlock = soilBlock;
        SoilHelper.SOILS.put(soilBlock.getPrimitiveSoilBlock(), this);
    }

    /** The rooty soil's state; the stand-in keeps no radius or block entity choice in it. */
    public BlockState getSoilState(BlockState primitiveSoil, int radius, boolean requireTileEntity) { return soilBlock.defaultBlockState(); }
}
