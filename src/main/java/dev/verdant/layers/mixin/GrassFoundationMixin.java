/*
 * When a grass block is checked for whether it can be grass, the answer is true if the block above
 * is the "grass" layer. Every other case falls through to the vanilla test.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.VerdantLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SpreadingSnowyDirtBlock.class)
public abstract class GrassFoundationMixin {
    @Inject(method = "canBeGrass", at = @At("HEAD"), cancellable = true)
    private static void retainFoundation(BlockState state, LevelReader level, BlockPos pos,
            CallbackInfoReturnable<Boolean> ci) {
        // Only grass block states are affected, so other spreading blocks such as mycelium keep
        // the vanilla rule. The test only looks at the block above pos. Whatever that block is,
        // false is never forced here.
        if (state.is(Blocks.GRASS_BLOCK)
                && level.getBlockState(pos.above()).is(VerdantLayers.LAYERS.get("grass").get()))
            ci.setReturnValue(true);
    }
}
