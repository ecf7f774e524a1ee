/*
 * Runs TerrainSmoothing passes on chunks from noise-based generators just before two vanilla
 * generation tasks. Surface grading runs before feature decoration, and coverage finishing runs
 * before light initialization. Each pass builds a WorldGenRegion from the task's context, cache
 * and step, so it can reach only the chunks that the step's dependencies provide. A chunk whose
 * persisted status has already reached the task's stage is skipped, so it is not processed twice.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainSmoothing;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.GenerationChunkHolder;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStatusTasks;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChunkStatusTasks.class)
public abstract class TerrainCoverageMixin {
    @Inject(method = "generateFeatures",
            at = @At("HEAD"))
    private static void beforeDecoration(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> ci) {
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES)) return;
        // Other generator types are left untouched.
        if (!(context.generator() instanceof NoiseBasedChunkGenerator)) return;

        WorldGenRegion region = new WorldGenRegion(context.level(), cache, step, chunk);
        // Grades the 3 by 3 block of chunks centred on this one, each fetched at CARVERS status.
        // Since every chunk lies in the ring of up to nine decorating chunks, gradeSurface can run
        // on the same chunk up to nine times.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                TerrainSmoothing.gradeSurface(region, region.getChunk(chunk.getPos().x + dx, chunk.getPos().z + dz, ChunkStatus.CARVERS));
            }
        }
    }

    @Inject(method = "initializeLight",
            at = @At("HEAD"))
    private static void beforeLighting(WorldGenContext context, ChunkStep step, StaticCache2D<GenerationChunkHolder> cache, ChunkAccess chunk, CallbackInfoReturnable<CompletableFuture<ChunkAccess>> ci) {
        if (chunk.getPersistedStatus().isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) return;
        if (!(context.generator() instanceof NoiseBasedChunkGenerator)) return;
        // Only this chunk is finished, through a region built for the light step.
        TerrainSmoothing.finishCoverage(new WorldGenRegion(context.level(), cache, step, chunk), chunk);
    }
}
