/*
 * During world generation, places one vanilla snow layer on top of terrain layer blocks in snowy
 * Overworld biomes. apply does nothing unless generation is enabled and the region is the
 * Overworld. It visits all 256 columns of the chunk and takes the ocean-floor heightmap value as
 * the support. It then passes the biome's precipitation and the block light above to coverColumn,
 * which makes the remaining checks and the write.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class LayerSnow {
    private LayerSnow() {}

    public static void apply(WorldGenRegion region, ChunkAccess chunk) {
        if (!LayerConfig.ENABLED.get() || !region.getLevel().dimension().equals(Level.OVERWORLD)) return;
        int x0 = chunk.getPos().getMinBlockX(), z0 = chunk.getPos().getMinBlockZ();
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            BlockPos support = new BlockPos(x0 + x, chunk.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z), z0 + z);
            BlockPos snowPos = support.above();
            // A column whose top is at the build limit has no room for snow above it.
            if (snowPos.getY() >= chunk.getMaxBuildHeight()) continue;
            boolean climate = region.getBiome(snowPos).value()
                    .getPrecipitationAt(snowPos) == Biome.Precipitation.SNOW;
            coverColumn(chunk, support, climate, region.getBrightness(LightLayer.BLOCK, snowPos));
        }
    }

    /**
     * Returns whether snow was placed. It repeats the height bounds check so it can be called
     * without apply.
     */
    static boolean coverColumn(ChunkAccess chunk, BlockPos support, boolean snowClimate, int blockLight) {
        // Snow settles only in snowy climates, away from block light of 10 or more.
        if (!snowClimate || blockLight >= 10
                || support.getY() < chunk.getMinBuildHeight()
                || support.getY() + 1 >= chunk.getMaxBuildHeight()) return false;

        BlockState ground = chunk.getBlockState(support);
        // Only dry terrain layers that are not an ice material receive snow. Other ground,
        // including waterlogged layers, stays bare.
        if (!(ground.getBlock() instanceof TerrainLayerBlock layer)
                || !ground.getFluidState().isEmpty()
                || TerrainMaterials.ice(layer.material)) return false;

        BlockPos snowPos = support.above();
        // Snow never replaces an existing block above the support.
        if (!chunk.getBlockState(snowPos).isAir()) return false;

        BlockState snow = Blocks.SNOW.defaultBlockState();
        chunk.setBlockState(snowPos, snow, false);
        // The new snow is queued for the chunk's post-processing step.
        chunk.markPosForPostprocessing(snowPos);
        return true;
    }
}
