/*
 * An invoker interface on ModelBlockRenderer. Casting a renderer to it allows calls to the private
 * calculateShape method.
 */
package dev.verdant.layers.mixin;

import java.util.BitSet;

import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the block renderer's face shape calculation. */
@Mixin(ModelBlockRenderer.class)
public interface LodAmbientShapeAccess {
    /**
     * Arguments go to calculateShape unchanged and in the same order. Since nothing is returned,
     * the results come back only through the shape array and mask bit set the caller passes in.
     */
    @Invoker("calculateShape")
    void geostep$shape(BlockAndTintGetter level, BlockState state, BlockPos pos,
                       int[] corners, Direction direction, float[] shape, BitSet mask);
}
