// Stand-in for Minecraft (written from this mod's callers): a container block; its block entity holds nothing the mod reads.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block implements EntityBlock {
    private static final BlockEntityType<BlockEntity> TYPE = BlockEntityType.Builder.<BlockEntity>of(ChestBlock::entity).build(null);

    public ChestBlock(BlockBehaviour.Properties properties) { super(properties); }

    private static BlockEntity entity(BlockPos pos, BlockState state) { return new BlockEntity(TYPE, pos, state) { }; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity(pos, state); }
}
