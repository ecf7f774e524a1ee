// Stand-in for Dynamic Trees (written from this mod's callers): a tree species and the soil it takes.
package com.dtteam.dynamictrees.tree.species;

import com.dtteam.dynamictrees.block.soil.SoilHelper;
import com.dtteam.dynamictrees.block.soil.SoilProperties;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Species {
    public static final Species NULL_SPECIES = new Species(List.of(), null, false);
    protected final List<Block> acceptableBlocksForGrowth;
    private final SoilProperties forceSoil;
    private final boolean requireTileEntity;

    /** forceSoil may be null: the species takes any registered soil. */
    public Species(List<Block> acceptableBlocksForGrowth, SoilProperties forceSoil, boolean requireTileEntity) {
        this.acceptableBlocksForGrowth = List.copyOf(acceptableBlocksForGrowth);
        this.forceSoil = forceSoil;
        this.requireTileEntity = requireTileEntity;
    }

    public boolean isValid() { return this != NULL_SPECIES; }
    public SoilProperties getForceSoil() { return forceSoil; }
    public boolean isAcceptableSoilForWorldgen(LevelAccessor level, BlockPos pos, BlockState state) { return SoilHelper.isSoilRegistered(state.getBlock()); }
    public boolean doesRequireTileEntity(LevelAccessor level, BlockPos pos) { return requireTileEntity; }
}
