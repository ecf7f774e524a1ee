/*
 * Keeps tree generation from reshaping the ground when a tree starts on layered terrain. Both
 * hooks do nothing while the dynamicTrees integration setting is off. Before generation, a layer
 * block at the root position makes preGenerate return that same position. After generation, the
 * original postGenerate is skipped and returns false when the initial dirt was a layer block, or
 * when the soil now at the position is a partial root.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.dtteam.dynamictrees.systems.genfeature.GenFeatureConfiguration;
import com.dtteam.dynamictrees.systems.genfeature.context.PostGenerationContext;
import com.dtteam.dynamictrees.systems.genfeature.context.PreGenerationContext;

import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.compat.LayeredRoot;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.systems.genfeature.MoundGenFeature", remap = false)
public abstract class MoundLayerMixin {
    @Inject(method = "preGenerate", at = @At("HEAD"), cancellable = true)
    private void retainLayeredSlope(GenFeatureConfiguration configuration, PreGenerationContext context, CallbackInfoReturnable<BlockPos> ci) {
        // Returning context.pos() cancels the original method, so any position change it would
        // make is not applied.
        if (IntegrationSettings.dynamicTrees() && context.level().getBlockState(context.pos()).getBlock() instanceof TerrainLayerBlock) {
            ci.setReturnValue(context.pos());
        }
    }

    @Inject(method = "postGenerate", at = @At("HEAD"), cancellable = true)
    private void retainLayeredTrunkSurroundings(GenFeatureConfiguration configuration, PostGenerationContext context, CallbackInfoReturnable<Boolean> ci) {
        if (IntegrationSettings.dynamicTrees() && (
            context.initialDirtState().getBlock() instanceof TerrainLayerBlock ||
            LayeredRoot.partial(context.level().getBlockState(context.pos())))) {
            // Cancelling here leaves the layered blocks around the trunk untouched.
            ci.setReturnValue(false);
        }
    }
}
