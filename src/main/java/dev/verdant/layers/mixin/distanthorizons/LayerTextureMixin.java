/*
 * Replaces the baking of side-face textures for terrain layer blocks below full height by
 * rasterizing their own model quads. The hook runs at the head of bakeFaceTexture and cancels it
 * only when it has quads to rasterize. Top and bottom faces, full 8-layer states, other blocks,
 * and states with no quads all fall through to the original bakeFaceTexture.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.block.QuadWrapper_neoforge;
import com.seibel.distanthorizons.core.dataObjects.render.textures.BlockFaceTexture;
import com.seibel.distanthorizons.core.enums.EDhDirection;

import dev.verdant.layers.TerrainLayerBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bake the side faces of part-height terrain layers directly from their own quads. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.block.ClientBlockStateTextureCache_neoforge",
       remap = false)
public abstract class LayerTextureMixin {
    /**
     * The body never runs: the shadow binds calls to the target class's own private rasterizer.
     */
    @Shadow
    private static BlockFaceTexture createTextureByRasterizingQuads(BlockStateWrapper_neoforge state,
            EDhDirection direction, ArrayList<BakedQuad> quads) { throw new AssertionError(); }

    /**
     * Setting a return value cancels the original method, so the default bake is skipped only on
     * that path.
     */
    @Inject(method = "bakeFaceTexture", at = @At("HEAD"), cancellable = true)
    private static void geostep$partialSide(BlockStateWrapper_neoforge wrapper, EDhDirection direction,
                                            CallbackInfoReturnable<BlockFaceTexture> result)
            throws Exception {
        // Top and bottom faces keep the default texture.
        if (direction == EDhDirection.UP || direction == EDhDirection.DOWN) return;
        // Full-height layers are baked like ordinary blocks.
        if (!(wrapper.getWrappedMcObject() instanceof BlockState state)
                || !(state.getBlock() instanceof TerrainLayerBlock)
                || state.getValue(TerrainLayerBlock.LAYERS) == 8) return;
        // Use both the culled quads for this face and the unculled quads.
        var quads = new ArrayList<BakedQuad>();
        // Culled quads are those for this face direction, and unculled quads are the rest of the
        // model; either list may be null and is then skipped.
        var culled = QuadWrapper_neoforge.getQuadsForDirection(state, direction);
        var unculled = QuadWrapper_neoforge.getUnculledQuads(state);
        if (culled != null) quads.addAll(culled);
        if (unculled != null) quads.addAll(unculled);
        // With no quads, nothing is set, so the original bakeFaceTexture runs as usual.
        if (!quads.isEmpty()) result.setReturnValue(createTextureByRasterizingQuads(wrapper, direction, quads));
    }
}
