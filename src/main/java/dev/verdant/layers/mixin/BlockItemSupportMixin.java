/*
 * Routes block placement from items through PlacedBlockOffsets at four points. The state chosen
 * for placement is passed through placement. canPlace is refused when spaceFor finds no room, and
 * a successful placeBlock is reported to placed. The state properties an item carries in its tag
 * may not overwrite the OFFSET value the state already had.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.verdant.layers.PlacedBlockOffsets;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class BlockItemSupportMixin {
    /**
     * The state from Block.getStateForPlacement is swapped for whatever
     * PlacedBlockOffsets.placement returns for it. The context is getPlacementState's own
     * argument, so the result can depend on where and how the player clicked.
     */
    @ModifyExpressionValue(method = "getPlacementState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/Block;getStateForPlacement(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState fractionalPlacement(BlockState state, BlockPlaceContext context) {
        return PlacedBlockOffsets.placement(state, context);
    }

    /**
     * Runs before any vanilla check. When spaceFor is false, canPlace answers false at once.
     * Otherwise nothing is set and the vanilla checks decide.
     */
    @Inject(method = "canPlace", at = @At("HEAD"), cancellable = true)
    private void doNotOverlapShiftedNeighbors(BlockPlaceContext context, BlockState state,
                                              CallbackInfoReturnable<Boolean> result) {
        if (!PlacedBlockOffsets.spaceFor(context.getLevel(), context.getClickedPos(), state)) {
            result.setReturnValue(false);
        }
    }

    /**
     * Runs on return and reads placeBlock's result, so placed is called only for a block that was
     * actually set. A refused or failed placement is never reported.
     */
    @Inject(method = "placeBlock", at = @At("RETURN"))
    private void displaceOccupiedWaterOnly(BlockPlaceContext context, BlockState state,
                                           CallbackInfoReturnable<Boolean> result) {
        if (result.getReturnValue()) {
            PlacedBlockOffsets.placed(context.getLevel(), context.getClickedPos(), state);
        }
    }

    /**
     * Tag properties are applied first through the wrapped call. For a state that has OFFSET, the
     * offset in the result is then reset to steps(original), so a tag value for OFFSET never
     * survives. States without OFFSET come back exactly as the tag left them.
     */
    @WrapOperation(method = "updateBlockStateFromTag", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/component/BlockItemStateProperties;apply(Lnet/minecraft/world/level/block/state/BlockState;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private static BlockState retainCalculatedHeight(BlockItemStateProperties properties,
                                              BlockState original, Operation<BlockState> apply) {
        BlockState modified = apply.call(properties, original);
        return original.hasProperty(PlacedBlockOffsets.OFFSET)
                ? modified.setValue(PlacedBlockOffsets.OFFSET, PlacedBlockOffsets.steps(original))
                : modified;
    }
}
