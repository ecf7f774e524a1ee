/*
 * Chains a step onto the future that fillFromNoise returns, so TerrainSmoothing.captureHeights
 * sees each chunk once its noise fill completes. Anything chained onto the returned future runs
 * after the capture.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainSmoothing;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseHeightSnapshotMixin {
    /**
     * Unlike the carved snapshot, this has no dimension or config check, so every noise-filled
     * chunk is captured. The step runs on whichever thread completes the future. If captureHeights
     * throws, the returned future completes exceptionally instead of yielding the chunk.
     */
    @Inject(method = "fillFromNoise", at = @At("RETURN"), cancellable = true)
    private void capture(CallbackInfoReturnable<CompletableFuture<ChunkAccess>> ci) {
        ci.setReturnValue(ci.getReturnValue().thenApply(chunk -> {
            TerrainSmoothing.captureHeights(chunk);
            return chunk;
        }));
    }
}
