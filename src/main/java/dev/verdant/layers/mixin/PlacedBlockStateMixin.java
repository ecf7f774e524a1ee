/*
 * Hooks block-state behaviour so that states with a positive PlacedBlockOffsets step count are
 * handled apart from aligned ones. Their shapes are not cached, pistons cannot move them, and face
 * culling against a neighbour depends on whether the two step counts match. Every hook reads the
 * current state's step count through PlacedBlockOffsets.steps. A state with zero steps keeps
 * vanilla results, except when its neighbour is shifted.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.verdant.layers.PlacedBlockOffsets;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats only states with a positive plane offset as having a dynamic shape,
 * so `initCache()` skips caching their shapes, and keeps pistons from pushing
 * those same states.
 */
@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class PlacedBlockStateMixin {
    /**
     * The vanilla hasDynamicShape answer is kept and only widened, so a block that is already
     * dynamic stays dynamic whatever its offset.
     */
    @ModifyExpressionValue(method = "initCache", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/Block;hasDynamicShape()Z"))
    private boolean variableHeightOnlyForShiftedStates(boolean original) {
        return original || PlacedBlockOffsets.steps((BlockState) (Object) this) > 0;
    }

    /**
     * States with a positive plane offset cannot be pushed by pistons.
     */
    @Inject(method = "getPistonPushReaction", at = @At("HEAD"), cancellable = true)
    private void preventMisalignedPistonMoves(CallbackInfoReturnable<PushReaction> result) {
        if (PlacedBlockOffsets.steps((BlockState) (Object) this) > 0) {
            result.setReturnValue(PushReaction.BLOCK);
        }
    }

    /**
     * Runs after vanilla culling. When both states have zero steps, the vanilla answer stands.
     * When the step counts differ, the shared face is always drawn because the two surfaces sit at
     * different offsets. With equal nonzero steps, the face is hidden only if the neighbour
     * occludes a full cube; otherwise vanilla's answer is kept.
     */
    @Inject(method = "skipRendering", at = @At("RETURN"), cancellable = true)
    private void physicalFaceContacts(BlockState other, Direction face, CallbackInfoReturnable<Boolean> result) {
        int phase = PlacedBlockOffsets.steps((BlockState) (Object) this);
        int neighbor = PlacedBlockOffsets.steps(other);
        if (phase == 0 && neighbor == 0) return;
        if (phase != neighbor) {
            result.setReturnValue(false);
            return;
        }
        // The occlusion test uses the neighbour's canonical state, queried against
        // EmptyBlockGetter at BlockPos.ZERO, so the result does not depend on the real level or
        // position.
        BlockState base = PlacedBlockOffsets.canonical(other);
        if (base.canOcclude() && Block.isShapeFullBlock(base.getOcclusionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))) {
            result.setReturnValue(true);
        }
    }
}
