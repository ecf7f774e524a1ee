/*
 * Hooks into the conversion of full data into column render data in two places. geostep$rightSized
 * replaces the vertical slice count passed to ColumnRenderSource.createEmpty with one from
 * DhLayerMesh, inside a begin/end allocation window. geostep$fractions brackets the whole
 * transform with begin/end sample collection, then passes the result through DhLayerMesh.refine.
 * Each begin is paired with an end in finally, so a failure still closes the window.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.verdant.layers.compat.DhLayerMesh;
import dev.verdant.layers.compat.DistantHorizonsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Size new render sources through <code>DhLayerMesh</code>, and refine each transformed
    render source with the eighth-block samples collected while it was built. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.FullDataToRenderDataTransformer",
       remap = false)
public abstract class RenderTransformMixin {
    /**
     * The trailing level and data parameters are captured from the enclosing transform method's
     * arguments, so the slice count can be based on the full data.
     */
    @WrapOperation(method = "transformCompleteFullDataToColumnData",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/render/ColumnRenderSource;createEmpty(JII)Lcom/seibel/distanthorizons/core/dataObjects/render/ColumnRenderSource;"))
    private static ColumnRenderSource geostep$rightSized(long position, int legacy, int minY,
            Operation<ColumnRenderSource> original, IClientLevelWrapper level, FullDataSourceV2 data) {
        // legacy is the count the original code passed, and initialSlices receives it together
        // with the data.
        int vertical = DhLayerMesh.initialSlices(data, legacy);
        DhLayerMesh.beginSourceAllocation(vertical);
        try {
            // Only the vertical argument is replaced; position and minY are forwarded unchanged.
            return original.call(position, vertical, minY);
        } finally {
            // Ends the window even if createEmpty throws, so later allocations are not sized by
            // this one.
            DhLayerMesh.endSourceAllocation();
        }
    }

    /**
     * Replaces the whole transformFullDataToRenderSource call, so refinement applies to every
     * source it returns.
     */
    @WrapMethod(method = "transformFullDataToRenderSource")
    private static ColumnRenderSource geostep$fractions(FullDataSourceV2 data, IClientLevelWrapper dimension,
            Operation<ColumnRenderSource> original) {
        // Null inputs, or fractional meshes off, skip sample collection and refinement entirely.
        if (data == null || dimension == null || !DistantHorizonsCompat.FRACTIONAL_MESHES) return original.call(data, dimension);
        // Sampling starts before the original transform, so samples are collected while the render
        // source is built.
        DhLayerMesh.beginSamples(data, dimension);
        try {
            var raw = original.call(data, dimension);
            // refine decides the returned source; the unrefined one is only closed here when
            // refine throws, and then the same error is rethrown.
            try {
                return DhLayerMesh.refine(data, dimension, raw);
            } catch (RuntimeException | Error error) {
                if (raw != null) raw.close(); // release the unrefined source if refinement fails
                throw error;
            }
        } finally {
            // Ends sampling whether the transform or refine succeeded or threw.
            DhLayerMesh.endSamples();
        }
    }
}
