/*
 * Alters how grass sections are built so that layered grass is handled like a grass block, and
 * replaces one float passed to emitBlock with a value from GrassierGrassSupport.bladeBase. Both
 * hooks are static and stateless, and each one acts on a single call inside emitSection.
 */
package dev.verdant.layers.mixin.grassier;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.verdant.layers.compat.GrassierGrassSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "com.leonardoinc22.shortgrass.client.render.GrassSectionBuilder", remap = false)
public abstract class GrassSectionMixin {
    @WrapOperation(
        method = "emitSection",
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/world/level/block/state/BlockState;is(Lnet/minecraft/world/level/block/Block;)Z")
    )
    private static boolean layerSurface(
        final BlockState state,
        final Block queried,
        final Operation<Boolean> original
    ) {
        // Because && binds tighter than ||, a query for GRASS_BLOCK on layered grass returns true
        // without calling the original; a query for any other block, or a state that is not
        // layered grass, falls through to the original check.
        return queried == Blocks.GRASS_BLOCK
            && GrassierGrassSupport.grass(state)
            || original.call(state, queried);
    }

    /**
     * Counting the descriptor from zero gives the buffers, seven ints, a float, two ints, the
     * style and an int, so index 13 is the float that follows them.
     */
    @ModifyArg(
        method = "emitSection",
        index = 13,
        at = @At(value = "INVOKE",
                 target = "Lcom/leonardoinc22/shortgrass/client/render/GrassSectionBuilder;"
                     + "emitBlock(Lcom/leonardoinc22/shortgrass/client/render/"
                     + "GrassSectionBuildBuffers;IIIIIIIFIILcom/leonardoinc22/shortgrass/"
                     + "config/GrassConfig$GrassStyle;IFIFFZ)V")
    )
    private static float groundBlades(
        final float base,
        @Local(argsOnly = true) final BlockAndTintGetter view,
        @Local(ordinal = 0) final BlockPos.MutableBlockPos pos
    ) {
        // bladeBase receives the original value together with the view and the current position,
        // and its result replaces that argument.
        return GrassierGrassSupport.bladeBase(view, pos, base);
    }
}
