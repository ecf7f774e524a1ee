/*
 * Adds one case to Block.canSupportCenter, after the vanilla answer is known.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.LayerAttachments;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a supporting layer hold blocks on its top face, for every block at once. */
@Mixin(Block.class)
public abstract class LayerAttachmentSupportMixin {
    @Inject(method = "canSupportCenter", at = @At("RETURN"), cancellable = true)
    private static void supportRealCap(LevelReader level, BlockPos pos, Direction face,
                                       CallbackInfoReturnable<Boolean> result) {
        // Only a false answer for the UP face can be turned into true, and only when
        // LayerAttachments.supports accepts pos itself. Other faces, and vanilla true answers, are
        // returned as computed.
        if (!result.getReturnValue() && face == Direction.UP && LayerAttachments.supports(level, pos))
            result.setReturnValue(true);
    }
}
