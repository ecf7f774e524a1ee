/*
 * After every clip call on a block getter, runs a second traversal along the same segment that
 * looks at the block one cell above each visited cell. It tests that block's shape only when
 * PlantSurface gives it a nonzero offset. The closer of that plant hit and the vanilla result is
 * returned, measured by squared distance from the start.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.PlantSurface;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Also tests offset plants above each traversed cell and keeps that hit when
 * it is closer than the regular raycast result.
 */
@Mixin(BlockGetter.class)
public interface PlantRaycastMixin {
    @Inject(method = "clip", at = @At("RETURN"), cancellable = true)
    private void hitLoweredPlants(ClipContext context, CallbackInfoReturnable<BlockHitResult> cir) {
        BlockGetter level = (BlockGetter) this;
        // Returning null from the cell function continues the traversal, and the first non-null
        // hit ends it. The miss function also returns null, so plantHit is null when no offset
        // plant is struck.
        BlockHitResult plantHit = BlockGetter.traverseBlocks(context.getFrom(), context.getTo(), context, (c, cell) -> {
            BlockPos plantPos = cell.above();
            BlockState plant = level.getBlockState(plantPos);
            // Plants with zero offset are left to the vanilla clip.
            if (PlantSurface.offset(plant, level, plantPos) == 0.0D) return null;

            VoxelShape shape = c.getBlockShape(plant, level, plantPos);
            return shape.clip(c.getFrom(), c.getTo(), plantPos);
        }, c -> null);

        // Squared distances keep the same ordering as real distances. On a tie, the vanilla hit is
        // kept.
        if (plantHit != null && plantHit.getLocation().distanceToSqr(context.getFrom())
                < cir.getReturnValue().getLocation().distanceToSqr(context.getFrom())) {
            cir.setReturnValue(plantHit);
        }
    }
}
