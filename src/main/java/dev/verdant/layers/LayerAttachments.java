/*
 * Decides how small floor-standing blocks sit on a partial support directly below them. Those
 * blocks are standing torches, candles, lanterns, carpets, flower pots and face-attached blocks.
 * grounded(Block) filters by block class, and grounded(BlockState) narrows that to states resting
 * on the floor. offset and submerged read the support one block down through PlantSurface.stateAt.
 * A support is partial when it is a terrain layer under 8 slices or when PlacedBlockOffsets
 * reports a positive step count. A waterlogged support gives no offset and makes submerged true
 * instead.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseTorchBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.FlowerPotBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RedstoneWallTorchBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class LayerAttachments {
    private LayerAttachments() {}

    /**
     * Wall torch variants extend BaseTorchBlock, so they are excluded explicitly; every other
     * listed class counts whatever its state.
     */
    public static boolean grounded(Block block) {
        return block instanceof BaseTorchBlock && !(block instanceof WallTorchBlock) && !(block instanceof RedstoneWallTorchBlock)
                || block instanceof CandleBlock || block instanceof LanternBlock || block instanceof CarpetBlock
                || block instanceof FlowerPotBlock || block instanceof FaceAttachedHorizontalDirectionalBlock;
    }

    /**
     * Hanging lanterns, and face-attached blocks on a wall or ceiling, are rejected because only
     * floor-resting states sit on the support.
     */
    public static boolean grounded(BlockState state) {
        return grounded(state.getBlock())
                && (!(state.getBlock() instanceof LanternBlock) || !state.getValue(BlockStateProperties.HANGING))
                && (!(state.getBlock() instanceof FaceAttachedHorizontalDirectionalBlock)
                        || state.getValue(BlockStateProperties.ATTACH_FACE) == AttachFace.FLOOR);
    }

    /**
     * A 5-slice layer is partial, while a full 8-slice layer is not unless PlacedBlockOffsets
     * gives it steps.
     */
    public static boolean partial(BlockState support) {
        return support.getBlock() instanceof TerrainLayerBlock && support.getValue(TerrainLayerBlock.LAYERS) < 8
                || PlacedBlockOffsets.steps(support) > 0;
    }

    public static boolean supports(BlockGetter level, BlockPos pos) {
        BlockState state = PlantSurface.stateAt(level, pos);
        // A partial support that holds fluid does not count.
        return partial(state) && state.getFluidState().isEmpty();
    }

    /**
     * Returns a vertical shift in blocks. For a layer below, 4 slices give 4 / 8.0 - 1 = -0.5, so
     * the block drops half a block onto the layer top, and 8 slices give 0.
     */
    public static double offset(BlockState placed, BlockGetter level, BlockPos pos) {
        if (!grounded(placed)) return 0;
        BlockState below = PlantSurface.stateAt(level, pos.below());
        if (!below.getFluidState().isEmpty()) return 0;
        return below.getBlock() instanceof TerrainLayerBlock
                ? below.getValue(TerrainLayerBlock.LAYERS) / 8.0 - 1
                : PlacedBlockOffsets.offset(below);
    }

    /**
     * Complements offset: a grounded block over a waterlogged partial support gets offset 0 but is
     * reported as submerged here.
     */
    public static boolean submerged(BlockState placed, BlockGetter level, BlockPos pos) {
        if (!grounded(placed)) return false;
        BlockState below = PlantSurface.stateAt(level, pos.below());
        return partial(below) && !below.getFluidState().isEmpty();
    }
}
