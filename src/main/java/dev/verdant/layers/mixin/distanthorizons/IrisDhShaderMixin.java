package dev.verdant.layers.mixin.distanthorizons;

import dev.verdant.layers.compat.DistantHorizonsCompat;
import dev.verdant.layers.compat.IrisLayerShader;

import java.util.LinkedHashMap;
import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Apply the layer shader patch to the vertex stage of Iris's Distant Horizons terrain
    program. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.transform.TransformPatcher", remap = false)
public abstract class IrisDhShaderMixin {
    @Inject(method = "patchDHTerrain", at = @At("RETURN"), cancellable = true)
    private static void fractionalLayerInput(CallbackInfoReturnable<Map<Object, String>> changed) {
        // A null map, or any map with fractional meshes off, is left as returned.
        Map<Object, String> stages = changed.getReturnValue();
        if (stages == null || !DistantHorizonsCompat.FRACTIONAL_MESHES) return;
        // The shader type is an enum; it is matched by constant name only.
        LinkedHashMap<Object, String> result = new LinkedHashMap<>(stages);
        // Entries are copied in order, so only non-null VERTEX sources change and all other stages
        // pass through unchanged.
        for (var stage : stages.entrySet()) {
            if (stage.getKey() instanceof Enum<?> type
                    && type.name().equals("VERTEX") && stage.getValue() != null)
                result.put(stage.getKey(), IrisLayerShader.patch(stage.getValue()));
        }
        // The copy is returned, so the map produced by Iris itself is never modified.
        changed.setReturnValue(result);
    }
}
