package dev.verdant.layers;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.enums.BubbleColumnDirection;

/** A magma layer: a hot floor like the magma block, and it drags bubble columns down. */
public class MagmaTerrainLayerBlock extends TerrainLayerBlock {
    /** Ticks until the bubble column above is updated, as for the magma block. */
    private static final int BUBBLE_DELAY = 20;

    public MagmaTerrainLayerBlock(BlockBehaviour.Properties properties) {
        super("magma_block", properties);
    }

    @Override protected MapCodec<? extends Block> codec() {
        return simpleCodec(MagmaTerrainLayerBlock::new);
    }

    /** Hurts a living entity by 1 unless it steps carefully or ignores fire. */
    @Override public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        if (!entity.isSteppingCarefully() && !entity.fireImmune() && entity instanceof LivingEntity) {
            entity.hurt(level.damageSources().hotFloor(), 1.0F);
        }
        super.stepOn(level, pos, state, entity);
    }

    @Override public BubbleColumnDirection getBubbleColumnDirection(BlockState state) {
        return BubbleColumnDirection.DOWNWARD;
    }

    @Override protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        level.scheduleTick(pos, this, BUBBLE_DELAY);
    }

    @Override protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // Water arriving above starts a bubble column after the delay.
        if (dir == Direction.UP && other.is(Blocks.WATER)) level.scheduleTick(pos, this, BUBBLE_DELAY);
        return super.updateShape(state, dir, other, level, pos, otherPos);
    }

    @Override protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        BubbleColumnBlock.updateColumn(level, pos.above(), state);
    }
}
