/*
 * Stops a tree feature from placing, by returning false, when the block below its origin is a
 * TerrainLayerBlock whose fluid state is water. Trees whose configuration has a root placer skip
 * this check entirely.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainLayerBlock;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TreeFeature.class)
public abstract class TreeWaterMixin {
    @Inject(method = "place",
            at = @At("HEAD"), cancellable = true)
    private void rejectFloodedLayerRoot(FeaturePlaceContext<TreeConfiguration> context, CallbackInfoReturnable<Boolean> ci) {
        if (context.config().rootPlacer.isPresent()) return;

        BlockState soil = context.level().getBlockState(context.origin().below());
        // FluidTags.WATER matches both source and flowing water, so either kind in the layer
        // rejects the tree.
        if (soil.getBlock() instanceof TerrainLayerBlock && soil.getFluidState().is(FluidTags.WATER)) {
            ci.setReturnValue(false);
        }
    }
}
