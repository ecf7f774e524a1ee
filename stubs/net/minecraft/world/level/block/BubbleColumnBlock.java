// Stand-in for Minecraft (written from this mod's callers): a bubble column in source water.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.common.enums.BubbleColumnDirection;

public class BubbleColumnBlock extends Block {
    public static final BooleanProperty DRAG_DOWN = BlockStateProperties.DRAG;

    public BubbleColumnBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(DRAG_DOWN); }

    /** Fills the source water going up from the position with the column the source block drives, or plain water. */
    public static void updateColumn(LevelAccessor level, BlockPos pos, BlockState source) {
        BubbleColumnDirection direction = source.getBubbleColumnDirection();
        BlockState column = direction == BubbleColumnDirection.NONE ? Blocks.WATER.defaultBlockState()
                : Blocks.BUBBLE_COLUMN.defaultBlockState().setValue(DRAG_DOWN, direction == BubbleColumnDirection.DOWNWARD);
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (BlockState here = level.getBlockState(cursor); here.is(Blocks.BUBBLE_COLUMN) || here.is(Blocks.WATER) && here.getFluidState().isSource();
                here = level.getBlockState(cursor.move(Direction.UP))) {
            // This loop ignores the result of setBlock and keeps climbing, whereas Minecraft's
            // updateColumn stops at the first position where setBlock returns false.
            level.setBlock(cursor, column, Block.UPDATE_CLIENTS);
        }
    }

    @Override protected FluidState getFluidState(BlockState state) { return Fluids.WATER.getSource(false); }
}
