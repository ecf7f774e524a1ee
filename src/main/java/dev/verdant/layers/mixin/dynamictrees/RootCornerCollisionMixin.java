/*
 * Changes the cell type that vanilla's block collision iterator reads for each cursor position.
 * getNextType counts how many boundary axes of the scanned box a position lies on. Positions with
 * a count of 2 or more, which are edges and corners, are reported as 1 when they hold a dry
 * partial root. The iterator then handles them like face cells and does not drop them.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.verdant.layers.compat.LayeredRoot;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Cursor3D;
import net.minecraft.world.level.BlockCollisions;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(BlockCollisions.class)
public abstract class RootCornerCollisionMixin {
    @Shadow @Final private Cursor3D cursor;

    @Shadow
    private BlockGetter getChunk(int x, int z) {
        throw new AssertionError();
    }

    @ModifyExpressionValue(method = "computeNext", at = @At(value = "INVOKE", target = "Lnet/minecraft/core/Cursor3D;getNextType()I"))
    private int includeFractionalRootCorners(int boundaryAxes) {
        // Counts of 0 and 1 are returned unchanged without reading the block, which keeps the
        // common case cheap.
        if (boundaryAxes < 2) return boundaryAxes;
        BlockGetter chunk = getChunk(cursor.nextX(), cursor.nextZ());
        // An unloaded chunk keeps the real count.
        if (chunk == null) return boundaryAxes;
        var state = chunk.getBlockState(new BlockPos(cursor.nextX(), cursor.nextY(), cursor.nextZ()));
        // Waterlogged partial roots keep their real count.
        return LayeredRoot.partial(state) && state.getFluidState().isEmpty() ? 1 : boundaryAxes;
    }
}
