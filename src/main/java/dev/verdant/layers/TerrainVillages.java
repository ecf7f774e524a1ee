/*
 * Decides whether a village may start at a chunk and at what block level a placed village piece
 * sits. suitable samples cached base-column heights around the chunk's minimum corner and checks
 * the biome there, then gentleDrySite rejects low, wet or uneven ground. floor reads each chunk's
 * graded heights, and plotFloor turns a piece's footprint into one block level, or null when the
 * footprint is too uneven or cannot be read.
 */
package dev.verdant.layers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Keeps villages on dry, gently sloped ground.
 */
public final class TerrainVillages {
    private TerrainVillages() {
    }

    /**
     * Both config switches must be on, and the generator must be noise-based with the overworld
     * settings.
     */
    public static boolean applies(ChunkGenerator generator) {
        return LayerConfig.ENABLED.get() && LayerConfig.TERRAIN_VILLAGES.get()
                && generator instanceof NoiseBasedChunkGenerator noise
                && noise.generatorSettings().is(NoiseGeneratorSettings.OVERWORLD);
    }

    /**
     * Whether the site stays above sea level and within a small height range, sampled
     * on rings 24 and 48 blocks out and then on a 24-block grid.
     */
    public static boolean gentleDrySite(int centerX, int centerZ, int seaLevel,
            IntBinaryOperator groundHeight) {
        // Each sample must be at least three blocks above sea level and within 8 of the centre,
        // and the running spread must stay within 12.
        int center = groundHeight.applyAsInt(centerX, centerZ);
        int min = center;
        int max = center;
        if (center < seaLevel + 3) return false;
        // Each ring is the 3x3 set of points at that spacing. Every ring point also lies on the
        // 5x5 grid below, so the rings reject early on 17 distinct samples.
        for (int distance : new int[] {24, 48}) {
            for (int dz = -distance; dz <= distance; dz += distance) {
                for (int dx = -distance; dx <= distance; dx += distance) {
                    int height = groundHeight.applyAsInt(centerX + dx, centerZ + dz);
                    min = Math.min(min, height);
                    max = Math.max(max, height);
                    if (height < seaLevel + 3 || Math.abs(height - center) > 8 || max - min > 12) {
                        return false;
                    }
                }
            }
        }
        for (int dz = -48; dz <= 48; dz += 24) {
            for (int dx = -48; dx <= 48; dx += 24) {
                int height = groundHeight.applyAsInt(centerX + dx, centerZ + dz);
                min = Math.min(min, height);
                max = Math.max(max, height);
                if (height < seaLevel + 3 || Math.abs(height - center) > 8 || max - min > 12) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean suitable(Structure.GenerationContext context) {
        var generator = context.chunkGenerator();
        int centerX = context.chunkPos().getMinBlockX();
        int centerZ = context.chunkPos().getMinBlockZ();
        // Keyed by packed block coordinates, so repeated samples scan a base column only once.
        HashMap<Long, Integer> groundCache = new HashMap<>();
        // Columns topped by fluid report a very low height so they fail the dry checks.
        IntBinaryOperator groundHeight = (x, z) -> groundCache.computeIfAbsent(
                ChunkPos.asLong(x, z), key -> {
                    var column = generator.getBaseColumn(x, z, context.heightAccessor(),
                            context.randomState());
                    int minY = context.heightAccessor().getMinBuildHeight();
                    for (int y = context.heightAccessor().getMaxBuildHeight() - 1; y >= minY; y--) {
                        var state = column.getBlock(y);
                        // Halved so that subtracting a site height from it stays inside int range.
                        if (!state.getFluidState().isEmpty()) return Integer.MIN_VALUE / 2;
                        if (!state.isAir()) return y + 1;
                    }
                    return minY;
                });
        int surfaceY = groundHeight.applyAsInt(centerX, centerZ);
        if (surfaceY < generator.getSeaLevel() + 3) return false;
        // The biome is sampled at the surface, in quart coordinates.
        var biome = context.biomeSource().getNoiseBiome(
                QuartPos.fromBlock(centerX),
                QuartPos.fromBlock(surfaceY),
                QuartPos.fromBlock(centerZ), context.randomState().sampler());
        if (!context.validBiome().test(biome)) return false;
        return gentleDrySite(centerX, centerZ, generator.getSeaLevel(), groundHeight);
    }

    public static Integer floor(WorldGenLevel level,
            PoolElementStructurePiece piece) {
        // Neighbouring chunks' recorded data is reachable only through a generation region.
        if (!(level instanceof WorldGenRegion region)) return null;
        return plotFloor(piece.getBoundingBox(), (x, z) -> {
            // Integer.MIN_VALUE marks a column whose chunk is absent or ungraded, or which had a
            // noise water top. plotFloor then rejects the whole plot.
            if (!region.hasChunk(x >> 4, z >> 4)) return Integer.MIN_VALUE;
            var chunk = region.getChunk(x >> 4, z >> 4);
            var heights = chunk.getData(VerdantLayers.GRADED_HEIGHTS);
            var water = chunk.getData(VerdantLayers.ORIGINAL_WATER_HEIGHTS);
            if (heights.size() != 256 || water.size() != 256) return Integer.MIN_VALUE;
            // floorMod maps negative coordinates into 0..15, so x = -1 gives local 15.
            int index = Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16);
            return water.get(index) != Integer.MIN_VALUE ? Integer.MIN_VALUE : heights.get(index);
        });
    }

    /**
     * Heights from floor are in eighths of a block. The result is a block Y.
     */
    public static Integer plotFloor(BoundingBox bounds, IntBinaryOperator groundHeight) {
        int width = bounds.getXSpan(), depth = bounds.getZSpan();
        if (width > 128 || depth > 128) return null;
        int[] heights = new int[width * depth];
        int n = 0, min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
                int height = groundHeight.applyAsInt(x, z);
                if (height == Integer.MIN_VALUE) return null;
                heights[n++] = height;
                min = Math.min(min, height);
                max = Math.max(max, height);
                // A spread above 32 eighths, four blocks, rejects the plot.
                if (max - min > 32) return null;
            }
        }
        Arrays.sort(heights);
        // Takes the middle sorted height, the upper middle for an even count, rounded up to a
        // whole block: 83 eighths gives floorDiv(90, 8) = 11.
        int floor = Math.floorDiv(heights[n / 2] + 7, 8);
        // The floor may sit at most three blocks above the lowest column. With min 60 and floor
        // 11, 88 - 60 = 28 rejects.
        return floor * 8 - min > 24 ? null : floor;
    }
}
