/*
 * Adjusts the render distance that Iris reports to its shaders.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.client.lod.LodClient;
import dev.verdant.layers.lod.DistantLodSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** While LOD rendering is active, Iris sees a render distance of at least twice the LOD radius. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.uniforms.CameraUniforms", remap = false)
abstract class LodIrisDistanceMixin {
    @Inject(method = "getRenderDistanceInBlocks", at = @At("RETURN"), cancellable = true, require = 0)
    private static void geostep$visualDistance(CallbackInfoReturnable<Integer> result) {
        // Only raises, never lowers. With radius 256 and an Iris value of 192, the result is 512.
        // With an Iris value of 600, it stays 600.
        if (LodClient.active())
            result.setReturnValue(Math.max(result.getReturnValue(), DistantLodSettings.radius() * 2));
    }
}
