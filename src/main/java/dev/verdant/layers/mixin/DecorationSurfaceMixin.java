/*
 * Intercepts every block write a world-generation region makes. When the new block maps to a layer
 * material and the old block at that spot is a layer, it writes that material's layer block
 * instead, carrying over the old LAYERS and WATERLOGGED values. Any other write runs unchanged.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.StructureFoundations;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainSmoothing;
import dev.verdant.layers.VerdantLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** When generation writes a layer material over a layer, keeps the layer's height and waterlogging. */
@Mixin(WorldGenRegion.class)
public abstract class DecorationSurfaceMixin {
    /**
     * Cancelling here skips the vanilla write. The substituted write goes through this same method
     * again.
     */
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void keepLayerHeight(BlockPos pos, BlockState replacement, int flags, int recursion,
            CallbackInfoReturnable<Boolean> cir) {
        // A TerrainLayerBlock replacement passes straight through. That also ends the recursion,
        // because the substituted write is itself a layer state. Writes made while
        // StructureFoundations.PLACING is TRUE for the current thread are left alone as well.
        if (replacement.getBlock() instanceof TerrainLayerBlock
                || Boolean.TRUE.equals(StructureFoundations.PLACING.get())) return;
        // A null material means the replacement is not a layer material, so the vanilla write
        // proceeds.
        String material = TerrainSmoothing.material(replacement);
        if (material == null) return;
        WorldGenRegion region = (WorldGenRegion) (Object) this;
        BlockState old = region.getBlockState(pos);
        // Only a layer already at pos triggers the swap. Over any other block, even a layer
        // material is written normally.
        if (!(old.getBlock() instanceof TerrainLayerBlock)) return;
        // Looks up the layer block registered under the material string that TerrainSmoothing
        // returned.
        TerrainLayerBlock layer = VerdantLayers.LAYERS.get(material).get();
        BlockState state = layer.defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, old.getValue(TerrainLayerBlock.LAYERS))
                .setValue(TerrainLayerBlock.WATERLOGGED, old.getValue(TerrainLayerBlock.WATERLOGGED));
        // The nested write's boolean becomes this setBlock's result. The original replacement
        // state is never written.
        cir.setReturnValue(region.setBlock(pos, state, flags, recursion));
    }
}
