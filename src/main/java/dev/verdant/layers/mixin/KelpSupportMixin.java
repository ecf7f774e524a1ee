/*
 * Makes kelp and kelp plant survival depend on the block below when that block is a terrain layer.
 * Everything else is left to GrowingPlantBlock's normal survival rule.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainLayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Kelp can stand on a layer that is waterlogged or full. */
@Mixin(GrowingPlantBlock.class)
public abstract class KelpSupportMixin {
    @Inject(method = "canSurvive", at = @At("HEAD"), cancellable = true)
    private void kelpOnLayers(BlockState state, LevelReader level, BlockPos pos,
            CallbackInfoReturnable<Boolean> cir) {
        // GrowingPlantBlock also covers other growing plants. Any state that is not kelp or kelp
        // plant returns here untouched.
        if (!state.is(Blocks.KELP) && !state.is(Blocks.KELP_PLANT)) return;
        BlockState below = level.getBlockState(pos.below());
        // When the block below is a layer, the answer is decided here and the vanilla check never
        // runs. A dry layer of height 5 gives false, a dry layer of height 8 gives true, and a
        // waterlogged layer of any height gives true. A non-layer below falls through to vanilla.
        if (below.getBlock() instanceof TerrainLayerBlock)
            cir.setReturnValue(below.getValue(TerrainLayerBlock.WATERLOGGED)
                    || below.getValue(TerrainLayerBlock.LAYERS) == 8);
    }
}
