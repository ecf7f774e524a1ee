package dev.verdant.layers.mixin.distanthorizons;

import dev.verdant.layers.compat.DhEighthSource;
import dev.verdant.layers.compat.DhLayerMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Carry the render source's eighth-block flag on the quad builder and pack vertex Y
    only for flagged builders; other builders keep their original Y value. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.render.bufferBuilding.LodQuadBuilder",
       remap = false)
public abstract class LodVertexMixin implements DhEighthSource {
    /**
     * False until ColumnBufferMixin sets it for a build.
     */
    @Unique private boolean geostep$eighths;
    @Override public boolean geostep$eighths() { return geostep$eighths; }
    @Override public void geostep$eighths(boolean value) { geostep$eighths = value; }

    /**
     * Ordinal 1 selects the second short parameter, the vertex Y.
     */
    @ModifyVariable(method = "putVertex", at = @At("HEAD"), argsOnly = true, ordinal = 1)
    private short geostep$packY(short y) {
        if (!geostep$eighths) return y;
        // With VERIFY on, the first packed vertex is recorded once; the get check skips the
        // compare-and-set on later vertices.
        if (DhLayerMesh.VERIFY && DhLayerMesh.PACKED_VERTICES.get() == 0)
            DhLayerMesh.PACKED_VERTICES.compareAndSet(0, 1);
        return DhLayerMesh.packVertexY(y);
    }
}
