/*
 * Wraps makeLodRenderData so that one column build knows whether its render source holds
 * eighth-block data. It reads the flag from the source, copies it onto the quad builder, which
 * LodVertexMixin uses to pack vertex Y. It also sets the thread-local flag that ColumnBoxMixin
 * reads, then runs the original build.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.verdant.layers.compat.DhEighthSource;
import dev.verdant.layers.compat.DhLayerMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Pass the render source's eighth-block flag to the quad builder, and expose it to
    <code>ColumnBox</code> on this thread for the duration of one build. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnRenderBufferBuilder", remap = false)
public abstract class ColumnBufferMixin {
    @WrapMethod(method = "makeLodRenderData")
    private static void geostep$build(LodQuadBuilder builder, ColumnRenderSource column,
                                      IClientLevelWrapper level, ColumnRenderSource[] neighbors,
                                      boolean[] doubleSided, Operation<Void> original) {
        // Both casts rely on RenderSourceMixin and LodVertexMixin adding DhEighthSource to
        // ColumnRenderSource and LodQuadBuilder.
        boolean eighths = ((DhEighthSource) column).geostep$eighths();
        ((DhEighthSource) builder).geostep$eighths(eighths);
        // The flag is set before the original call, because ColumnBoxMixin reads it during that
        // call.
        DhLayerMesh.BUILDING_EIGHTHS.set(eighths);
        try {
            original.call(builder, column, level, neighbors, doubleSided);
        } finally {
            // The flag is removed in finally so that a failed build does not leave it set for the
            // next build on this thread.
            DhLayerMesh.BUILDING_EIGHTHS.remove();
        }
    }
}
