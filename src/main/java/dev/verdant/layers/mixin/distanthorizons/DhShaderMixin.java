package dev.verdant.layers.mixin.distanthorizons;

import dev.verdant.layers.compat.DhLayerMesh;
import dev.verdant.layers.compat.DistantHorizonsCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Patch Distant Horizons' shader sources as they are loaded so packed eighth-block
    coordinates are decoded. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader", remap = false)
public abstract class DhShaderMixin {
    @Inject(method = "loadFile", at = @At("RETURN"), cancellable = true)
    private static void geostep$decodeY(String file, boolean absolute,
                                        CallbackInfoReturnable<String> result) {
        // Runs after the file is read, so the patch works on the loaded text; sources loaded with
        // absolute set, or with fractional meshes off, are returned unchanged.
        if (!absolute && DistantHorizonsCompat.FRACTIONAL_MESHES) result.setReturnValue(DhLayerMesh.patchShader(
                file, result.getReturnValue()));
    }
}
