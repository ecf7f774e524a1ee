/*
 * Hooks three BlockStateBase queries as they return: whether the state has an offset function,
 * what its offset vector is, and its outline and collision shapes. States with a positive
 * PlacedBlockOffsets step count report an offset, and so do blocks that PlantSurface treats as
 * grounded. For those states the vanilla vector is replaced or extended, and the shapes are moved
 * by the vertical amount that PlantSurface.offset computes for the position.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.PlacedBlockOffsets;
import dev.verdant.layers.PlantSurface;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Moves shifted blocks and grounded plants, their outline and their collision down to the surface under them. */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class SurfaceOffsetMixin {
    @Inject(method = "hasOffsetFunction", at = @At("RETURN"), cancellable = true)
    private void offsetGrounded(CallbackInfoReturnable<Boolean> result) {
        BlockState state = (BlockState) (Object) this;
        // The return value is only ever forced to true. Every other state keeps the vanilla
        // answer, so blocks that already have an offset function keep reporting it.
        if (PlacedBlockOffsets.steps(state) > 0 || PlantSurface.grounded(state.getBlock())) result.setReturnValue(true);
    }

    @Inject(method = "getOffset", at = @At("RETURN"), cancellable = true)
    private void surfaceOffset(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Vec3> result) {
        BlockState state = (BlockState) (Object) this;
        // A placed step count takes precedence over grounding and replaces the vanilla vector
        // outright. A grounded plant keeps whatever vanilla offset it had and only gains a
        // vertical component from PlantSurface.offset.
        if (PlacedBlockOffsets.steps(state) > 0) result.setReturnValue(PlacedBlockOffsets.vector(state));
        else if (PlantSurface.grounded(state.getBlock())) result.setReturnValue(result.getReturnValue().add(0, PlantSurface.offset(state, level, pos), 0));
    }

    /**
     * One handler serves both getShape and getCollisionShape, so the outline and the collision box
     * always move by the same amount. The amount comes from PlantSurface.offset alone. A zero
     * offset leaves the vanilla shape untouched.
     */
    @Inject(method = {"getShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;",
            "getCollisionShape(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/phys/shapes/CollisionContext;)Lnet/minecraft/world/phys/shapes/VoxelShape;"},
            at = @At("RETURN"), cancellable = true)
    private void surfaceShape(BlockGetter level, BlockPos pos, CollisionContext context, CallbackInfoReturnable<VoxelShape> result) {
        BlockState state = (BlockState) (Object) this;
        double offset = PlantSurface.offset(state, level, pos);
        if (offset != 0) result.setReturnValue(PlacedBlockOffsets.shifted(result.getReturnValue(), state, offset));
    }
}
