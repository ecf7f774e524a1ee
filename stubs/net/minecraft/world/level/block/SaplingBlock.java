// Stand-in for Minecraft (written from this mod's callers): a sapling with its growth stage.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SaplingBlock extends BushBlock {
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 1);

    public SaplingBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(STAGE); }

    /** Tree growth is game logic the stand-in does not have. */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        throw new UnsupportedOperationException("The stand-in host grows no trees");
    }
}
