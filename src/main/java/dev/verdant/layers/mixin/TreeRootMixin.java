/*
 * Changes the soil block a trunk placer writes under a tree. When TreeRootSupport.needsBuriedRoot
 * accepts the soil position, a block from the tree's trunk provider is placed there and vanilla's
 * dirt placement is cancelled. Otherwise vanilla runs unchanged.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TreeRootSupport;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;
import net.minecraft.world.level.levelgen.feature.trunkplacers.TrunkPlacer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TrunkPlacer.class)
public abstract class TreeRootMixin {
    @Inject(method = "setDirtAt",
            at = @At("HEAD"), cancellable = true)
    private static void rootInLayer(LevelSimulatedReader level, BiConsumer<BlockPos, BlockState> setter, RandomSource random, BlockPos soil, TreeConfiguration config, CallbackInfo ci) {
        if (TreeRootSupport.needsBuriedRoot(level, soil)) {
            // The block goes through the supplied setter, as vanilla's placement does, and the
            // provider chooses its state with the feature's random source.
            setter.accept(soil, config.trunkProvider.getState(random, soil));
            ci.cancel();
        }
    }
}
