package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grass that a layer covers is drawn as dirt: a grass block, or a full grass layer, with a layer
 * block on top.
 */
public final class GrassCover {
    private GrassCover() {
    }

    /** Reads the state and the block above only, so it is cheap and safe on any thread. */
    public static boolean covered(BlockGetter level, BlockPos pos, BlockState state) {
        boolean grass = state.is(Blocks.GRASS_BLOCK) || state.getBlock() instanceof TerrainLayerBlock layer
                && layer.material.equals("grass") && state.getValue(TerrainLayerBlock.LAYERS) == 8;
        return grass && level.getBlockState(pos.above()).getBlock() instanceof TerrainLayerBlock;
    }
}
