/*
 * Adds a per-instance eighth-block flag to ColumnRenderSource through DhEighthSource, which
 * ColumnBufferMixin reads before each build. It also replaces the pool handed to the
 * AbstractPhantomArrayList super-constructor with the one DhLayerMesh.sourcePool picks from the
 * configured pool.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList.PhantomArrayListPool;

import dev.verdant.layers.compat.DhEighthSource;
import dev.verdant.layers.compat.DhLayerMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Let <code>DhLayerMesh</code> choose the pool for each new render source, and store
    whether the source holds eighth-block data. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource",
       remap = false)
public abstract class RenderSourceMixin implements DhEighthSource {
    /**
     * False on every new render source until a caller sets it.
     */
    @Unique private boolean geostep$eighths;

    // Replace the pool passed to the AbstractPhantomArrayList constructor.
    @ModifyArg(method = "<init>",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/util/objects/pooling/PhantomArrayList/AbstractPhantomArrayList;<init>(Lcom/seibel/distanthorizons/core/util/objects/pooling/PhantomArrayList/PhantomArrayListPool;IIIII)V"),
        index = 0)
    private static PhantomArrayListPool geostep$sizeClass(PhantomArrayListPool configuredPool) {
        // The handler is static because it changes an argument of the super-constructor call,
        // before the instance can be used.
        return DhLayerMesh.sourcePool(configuredPool);
    }

    /**
     * ColumnBufferMixin reads this flag to decide whether a build works in eighths.
     */
    @Override public boolean geostep$eighths() { return geostep$eighths; }
    /**
     * Only the stored flag changes; the source's data is not touched.
     */
    @Override public void geostep$eighths(boolean value) { geostep$eighths = value; }
}
