/*
 * Puts a LayerAttachments.submerged test in front of every block state's survival check. A match
 * forces false, and anything else falls through to the normal check.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.LayerAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** A block cannot survive where {@link LayerAttachments#submerged} reports it submerged. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class LayerAttachmentSurvivalMixin {
    @Inject(method = "canSurvive", at = @At("HEAD"), cancellable = true)
    private void doNotPlaceInsideSupportWater(LevelReader level, BlockPos pos,
                                              CallbackInfoReturnable<Boolean> result) {
        // The cast through Object gives the block state whose canSurvive is running. Because this
        // runs at HEAD for every survival check of every state, submerged is evaluated on each
        // call. A false from it leaves the vanilla result in place.
        if (LayerAttachments.submerged((BlockState) (Object) this, level, pos)) result.setReturnValue(false);
    }
}
