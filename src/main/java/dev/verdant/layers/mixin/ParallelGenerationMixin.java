/*
 * Wraps ChunkStep.apply so that each call is handed to ParallelGeneration.dispatch together with
 * its context, the step itself and the chunk. The untouched original call goes along as a deferred
 * action, and dispatch decides when and on which thread that action runs.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.verdant.layers.ParallelGeneration;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;

import org.spongepowered.asm.mixin.Mixin;

/** Hands every chunk step's work to ParallelGeneration, which picks the steps it runs on its workers. */
@Mixin(ChunkStep.class)
public abstract class ParallelGenerationMixin {
    @WrapMethod(method = "apply")
    private CompletableFuture<ChunkAccess> dispatch(WorldGenContext context, StaticCache2D<GenerationChunkHolder> cache,
            ChunkAccess chunk, Operation<CompletableFuture<ChunkAccess>> original) {
        // The cast through Object lets the mixin instance be used as the ChunkStep it is merged
        // into. The lambda captures cache, which dispatch never receives, so the deferred original
        // call still gets all three of its arguments.
        return ParallelGeneration.dispatch(context, (ChunkStep) (Object) this, chunk, () -> original.call(context, cache, chunk));
    }
}
