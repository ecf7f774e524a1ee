/*
 * Wraps three static soil lookups so that layer blocks are treated as the soil they stand for.
 * Before the original runs, a block state is translated with DynamicTreesSupport.soil, and a block
 * with DynamicTreesSupport.base. Acceptance checks, registration checks and property lookups
 * therefore all see the underlying soil, while the original logic stays unchanged.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.dtteam.dynamictrees.block.soil.SoilProperties;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.verdant.layers.compat.DynamicTreesSupport;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.block.soil.SoilHelper", remap = false)
public abstract class SoilHelperMixin {
    @WrapMethod(method = "isSoilAcceptable")
    private static boolean layerSoil(BlockState state, int flags, Operation<Boolean> original) {
        // The flags are passed on unchanged. Only the state being tested is replaced with its soil
        // equivalent.
        return original.call(DynamicTreesSupport.soil(state), flags);
    }

    @WrapMethod(method = "isSoilRegistered")
    private static boolean registeredLayer(Block block, Operation<Boolean> original) {
        return original.call(DynamicTreesSupport.base(block));
    }

    @WrapMethod(method = "getProperties")
    private static SoilProperties layerProperties(Block block, Operation<SoilProperties> original) {
        return original.call(DynamicTreesSupport.base(block));
    }
}
