/*
 * Every value returned by GameRenderer.getDepthFar is replaced by LodClient.farPlane of it, so the
 * far clipping distance is decided in LodClient.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.client.lod.LodClient;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GameRenderer.class)
abstract class LodProjectionMixin {
    /**
     * Applies on every call, whether LOD is active or not. farPlane receives the vanilla distance,
     * and its return value is used as is.
     */
    @Inject(method = "getDepthFar", at = @At("RETURN"), cancellable = true)
    private void geostep$distantProjection(CallbackInfoReturnable<Float> callback) {
        callback.setReturnValue(LodClient.farPlane(callback.getReturnValue()));
    }
}
