/*
 * Wraps the createBlockStateDefinition call in the Block constructor. After a block adds its own
 * properties, the OFFSET property is added as well for every block that
 * PlacedBlockOffsets.supported accepts.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.verdant.layers.PlacedBlockOffsets;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds the placed-block offset to the state definition of every block PlacedBlockOffsets supports. */
@Mixin(Block.class)
public abstract class PlacedBlockPropertyMixin {
    @WrapOperation(method = "<init>", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/Block;createBlockStateDefinition(Lnet/minecraft/world/level/block/state/StateDefinition$Builder;)V"))
    private void addOffset(Block block, StateDefinition.Builder<Block, BlockState> builder, Operation<Void> original) {
        // The original runs first so the block's own properties are already in the builder when
        // OFFSET is appended. The property has to be added at this point because the builder
        // becomes the block's state definition once the constructor continues.
        original.call(block, builder);
        if (PlacedBlockOffsets.supported(block)) builder.add(PlacedBlockOffsets.OFFSET);
    }
}
