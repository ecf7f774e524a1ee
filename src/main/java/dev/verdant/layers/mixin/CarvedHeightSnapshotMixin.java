/*
 * Hooks the end of the noise generator's carver pass. The chunk is handed to
 * TerrainSmoothing.captureCarvedHeights, but only for overworld generation and only while
 * LayerConfig.ENABLED is on.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.LayerConfig;
import dev.verdant.layers.TerrainSmoothing;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Records the overworld terrain heights once the carvers have run. */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class CarvedHeightSnapshotMixin {
    /**
     * Injects at TAIL, so every carver for this call has already changed the chunk. The step
     * argument is not checked. If a chunk is carved in more than one step, it is captured after
     * each one and the last call wins.
     */
    @Inject(method = "applyCarvers", at = @At("TAIL"))
    private void snapshot(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step, CallbackInfo info) {
        // The dimension comes from the region's underlying level. Any other dimension, or a
        // disabled config, skips the capture entirely.
        if (level.getLevel().dimension().equals(Level.OVERWORLD) && LayerConfig.ENABLED.get()) {
            TerrainSmoothing.captureCarvedHeights(chunk);
        }
    }
}
