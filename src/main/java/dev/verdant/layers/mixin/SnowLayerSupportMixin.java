/*
 * Decides whether a snow layer can stay on top of a TerrainLayerBlock, replacing vanilla's check
 * in that case. The snow survives only when the layer below holds no fluid and its material is not
 * ice. Any other ground lets vanilla's check run.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainMaterials;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SnowLayerBlock.class)
public abstract class SnowLayerSupportMixin {
    @Inject(method = "canSurvive",
            at = @At("HEAD"), cancellable = true)
    private void geostep$snowSupport(BlockState snow, LevelReader level, BlockPos pos, CallbackInfoReturnable<Boolean> result) {
        BlockState ground = level.getBlockState(pos.below());
        if (ground.getBlock() instanceof TerrainLayerBlock layer) {
            // Cancelling at HEAD means vanilla's rules about the block below are never consulted
            // for terrain layers, whatever their shape.
            result.setReturnValue(ground.getFluidState().isEmpty() && !TerrainMaterials.ice(layer.material));
        }
    }
}
