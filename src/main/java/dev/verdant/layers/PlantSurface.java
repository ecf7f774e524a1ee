/*
 * Finds how far a plant's visible base drops so it sits on a partial terrain layer under its
 * support. offset first defers to a block's own lowered step, then to LayerAttachments and
 * PlacedBlockSurface for the blocks they handle. Otherwise it walks down through stacked kelp,
 * bamboo, cane or cactus, and from an upper half to its lower half, before reading the layer under
 * the base.
 */
package dev.verdant.layers;

import dev.verdant.layers.compat.DynamicTreesSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.KelpBlock;
import net.minecraft.world.level.block.KelpPlantBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LightChunk;

/** Classifies plants whose visible base must follow the terrain under their support */
public final class PlantSurface {
    public static boolean grounded(Block block) {
        // && binds tighter than ||, so the lily-pad exclusion covers only the bush, bamboo, cane,
        // cactus and kelp group.
        return LayerAttachments.grounded(block) || DynamicTreesSupport.isSapling(block) || PlacedBlockSurface.grounded(block) || block instanceof SnowLayerBlock
                || !(block instanceof WaterlilyBlock) && (block instanceof BushBlock || block instanceof BambooStalkBlock
                || block instanceof BambooSaplingBlock || block instanceof SugarCaneBlock
                || block instanceof CactusBlock || block instanceof KelpBlock || block instanceof KelpPlantBlock);
    }

    /**
     * As in PlacedBlockSurface, a missing chunk on a server reads as air, which ends any walk
     * through it.
     */
    static BlockState stateAt(BlockGetter level, BlockPos pos) {
        if (level instanceof ServerLevel loaded) {
            LightChunk chunk = loaded.getChunkSource().getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        return level.getBlockState(pos);
    }

    public static double offset(BlockState plant, BlockGetter level, BlockPos pos) {
        // A block already lowered by steps keeps that displacement with no terrain lookup.
        if (PlacedBlockOffsets.steps(plant) > 0) return PlacedBlockOffsets.offset(plant);
        if (LayerAttachments.grounded(plant.getBlock())) return LayerAttachments.offset(plant, level, pos);
        // This test sees only the block, so a sideways chain or rod gets 0 from PlacedBlockSurface
        // rather than falling through to the plant rules.
        if (PlacedBlockSurface.grounded(plant.getBlock())) return PlacedBlockSurface.offset(plant, level, pos);
        boolean kelp = plant.is(Blocks.KELP) || plant.is(Blocks.KELP_PLANT);
        if (!grounded(plant.getBlock())) return 0;
        BlockPos soil = pos.below();
        boolean bamboo = plant.getBlock() instanceof BambooStalkBlock || plant.getBlock() instanceof BambooSaplingBlock;
        boolean column = bamboo || plant.getBlock() instanceof SugarCaneBlock || plant.getBlock() instanceof CactusBlock;
        // The walk goes to the first cell outside the stack, with at most 256 cells. Kelp matches
        // only kelp plant below, bamboo matches stalks and saplings, and the rest match their own
        // block. A taller stack leaves soil on a plant cell, giving 0.
        if (kelp || column) for (int i = 0; i < 256; i++) {
            BlockState below = stateAt(level, soil);
            boolean same = kelp ? below.is(Blocks.KELP_PLANT) : bamboo ? below.is(Blocks.BAMBOO) || below.is(Blocks.BAMBOO_SAPLING) : below.is(plant.getBlock());
            if (!same) break;
            soil = soil.below();
        }
        // The soil of an upper half lies one more cell down, below its lower half.
        if (plant.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && plant.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) soil = soil.below();
        BlockState below = stateAt(level, soil);
        // E.g. soil with 3 layers gives 3/8 - 1 = -0.625; anything else gives 0.
        return below.getBlock() instanceof TerrainLayerBlock ? below.getValue(TerrainLayerBlock.LAYERS) / 8.0 - 1 : 0;
    }
}
