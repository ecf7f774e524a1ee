/*
 * Widens the grass renderer's two static lambda predicates so that any state accepted by
 * GrassierGrassSupport.grass also counts as grass there.
 */
package dev.verdant.layers.mixin.grassier;

import dev.verdant.layers.compat.GrassierGrassSupport;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes the grass geometry's static block predicates also accept layered grass.
 */
@Pseudo
@Mixin(
    targets = "com.leonardoinc22.shortgrass.client.render.GrassGeometry",
    remap = false
)
public abstract class GrassGeometryMixin {
    @Inject(method = {"lambda$static$0", "lambda$static$1"},
            at = @At("RETURN"), cancellable = true)
    private static void includeLayers(final BlockState state,
                                      final CallbackInfoReturnable<Boolean> cir) {
        // Runs as each lambda returns and can only force true, so a true result from the original
        // lambda is never turned into false.
        if (GrassierGrassSupport.grass(state)) {
            cir.setReturnValue(true);
        }
    }
}
