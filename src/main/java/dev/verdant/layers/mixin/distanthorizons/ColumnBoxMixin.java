/*
 * Multiplies the height argument of makeAdjVerticalQuad by 8 inside addBoxQuadsToBuilder, but only
 * while ColumnBufferMixin has set DhLayerMesh.BUILDING_EIGHTHS on this thread.
 */
package dev.verdant.layers.mixin.distanthorizons;

import dev.verdant.layers.compat.DhLayerMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Scale the height passed to <code>makeAdjVerticalQuad</code> into eighths while a
    column built in eighth-block units is being turned into quads. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.ColumnBox", remap = false)
public abstract class ColumnBoxMixin {
    /**
     * Index 6 is the int that follows the short array and the boolean in the target descriptor.
     */
    @ModifyArg(method = "addBoxQuadsToBuilder",
            at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/render/bufferBuilding/ColumnBox;"
                    + "makeAdjVerticalQuad(Lcom/seibel/distanthorizons/core/dataObjects/render/bufferBuilding/LodQuadBuilder;"
                    + "Lcom/seibel/distanthorizons/core/util/objects/pooling/PhantomArrayList/PhantomArrayListCheckout;"
                    + "Lcom/seibel/distanthorizons/core/wrapperInterfaces/world/IClientLevelWrapper;"
                    + "Lcom/seibel/distanthorizons/core/dataObjects/render/columnViews/ColumnRenderView;"
                    + "[SZILcom/seibel/distanthorizons/core/enums/EDhDirection;SSSSSIBB)V"), index = 6)
    private static int geostep$cullingHeight(int blockHeight) {
        // For example, 10 becomes 80 while building eighths. Integer.MIN_VALUE is passed through
        // unchanged, because multiplying it by 8 would wrap to 0.
        return DhLayerMesh.BUILDING_EIGHTHS.get()
                && blockHeight != Integer.MIN_VALUE ? blockHeight * 8 : blockHeight;
    }
}
