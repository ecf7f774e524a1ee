// Stand-in for Minecraft (written from this mod's callers): a column plant such as kelp; kelp stands in source water.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public abstract class GrowingPlantBlock extends Block {
    private final boolean underwater;

    protected GrowingPlantBlock(BlockBehaviour.Properties properties, boolean underwater) {
        super(properties);
        this.underwater = underwater;
    }

    @Override protected FluidState getFluidState(BlockState state) { return underwater ? Fluids.WATER.getSource(false) : super.getFluidState(state); }
}
