/*
 * Lets face-attached blocks fixed to a floor stand on a layer that LayerAttachments.supports
 * accepts, even when the vanilla test rejects it.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.LayerAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FaceAttachedHorizontalDirectionalBlock.class)
public abstract class LayerAttachedControlMixin {
    @Inject(method = "canAttach", at = @At("RETURN"), cancellable = true)
    private static void attachToFloor(LevelReader level, BlockPos pos, Direction attachment,
                                      CallbackInfoReturnable<Boolean> result) {
        // A true result from vanilla is never changed, and only a downward attachment is
        // considered. The support test is made on the block below pos, the one a floor-mounted
        // block rests on.
        if (!result.getReturnValue() && attachment == Direction.DOWN
                && LayerAttachments.supports(level, pos.below())) result.setReturnValue(true);
    }
}
