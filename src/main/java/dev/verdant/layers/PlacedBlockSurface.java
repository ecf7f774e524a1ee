/*
 * Computes how far a post-like block, such as a fence, wall, bar, vertical chain or upward rod,
 * sinks to follow the terrain at the base of its column. offset walks down through grounded states
 * to the first other block. It then takes that block's shortfall, either from a terrain layer or
 * from a lowered block's offset.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.EndRodBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LightChunk;

public final class PlacedBlockSurface {
    private PlacedBlockSurface() { }
    public static boolean grounded(Block block) {
        return block instanceof FenceBlock || block instanceof FenceGateBlock || block instanceof WallBlock || block instanceof IronBarsBlock
                || block instanceof ChainBlock || block instanceof EndRodBlock || block instanceof LightningRodBlock;
    }
    public static boolean grounded(BlockState state) {
        if (!grounded(state.getBlock())) return false;
        // Chains count only along the Y axis and rods only when facing up; the other listed blocks
        // count in any state.
        if (state.getBlock() instanceof ChainBlock) return state.getValue(BlockStateProperties.AXIS) == Direction.Axis.Y;
        if (state.getBlock() instanceof EndRodBlock || state.getBlock() instanceof LightningRodBlock) return state.getValue(BlockStateProperties.FACING) == Direction.UP;
        return true;
    }
    private static BlockState stateAt(BlockGetter level, BlockPos pos) {
        // On a server the block is read through the chunk source's lighting chunk, and a missing
        // chunk reads as air, so the walk stops there with offset 0.
        if (level instanceof ServerLevel loaded) {
            LightChunk chunk = loaded.getChunkSource().getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        return level.getBlockState(pos);
    }
    public static double offset(BlockState placed, BlockGetter level, BlockPos pos) {
        if (!grounded(placed)) return 0;
        BlockPos support = pos.below();
        while (support.getY() >= level.getMinBuildHeight()) {
            BlockState below = stateAt(level, support);
            // E.g. a fence on a fence on a 4-layer terrain block gives 4/8 - 1 = -0.5; an
            // unlowered ordinary block gives 0.
            if (!grounded(below)) return below.getBlock() instanceof TerrainLayerBlock ? below.getValue(TerrainLayerBlock.LAYERS) / 8.0 - 1 : PlacedBlockOffsets.offset(below);
            support = support.below();
        }
        // Reached when the grounded column runs below the minimum build height.
        return 0;
    }
}
