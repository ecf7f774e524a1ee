/*
 * Adjusts the axe's stripping result so that the stripped state gets the source state's plane
 * offset, when the source is shifted and the stripped block has the offset property.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.PlacedBlockOffsets;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries a shifted block's plane offset over to its stripped state.
 */
@Mixin(AxeItem.class)
public abstract class PlacedBlockToolMixin {
    @Inject(method = "getAxeStrippingState", at = @At("RETURN"), cancellable = true)
    private static void retainHeightWhenStripping(BlockState state, CallbackInfoReturnable<BlockState> result) {
        BlockState stripped = result.getReturnValue();
        // Vanilla's result is left as is when stripping yields null, when the stripped block lacks
        // OFFSET, or when the source has zero steps.
        if (stripped != null && stripped.hasProperty(PlacedBlockOffsets.OFFSET) && PlacedBlockOffsets.steps(state) > 0) {
            result.setReturnValue(stripped.setValue(PlacedBlockOffsets.OFFSET, PlacedBlockOffsets.steps(state)));
        }
    }
}
