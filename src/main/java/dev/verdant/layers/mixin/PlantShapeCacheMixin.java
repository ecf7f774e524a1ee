/*
 * When a block is constructed, flags it as having a dynamic shape if PlantSurface.grounded accepts
 * it, so its shapes are not cached per state.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.PlantSurface;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Marks grounded plants as having a dynamic shape so their shapes are not cached. */
@Mixin(BlockBehaviour.class)
public abstract class PlantShapeCacheMixin {
    @Shadow @Final @Mutable
    protected boolean dynamicShape;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void dynamicPlants(BlockBehaviour.Properties properties, CallbackInfo ci) {
        // Injecting at RETURN means the value taken from properties is already set; it is only
        // ever raised to true, never lowered. The pattern test casts to Block for
        // PlantSurface.grounded and skips any BlockBehaviour that is not a Block.
        if ((Object) this instanceof Block block && PlantSurface.grounded(block)) dynamicShape = true;
    }
}
