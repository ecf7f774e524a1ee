/*
 * Finds where source water ends in a terrain column and turns a grid of such water tops into
 * target surface heights that ease from dry land toward the water line. noiseWaterTop and waterTop
 * read a chunk and return a block y or NONE. ShoreField takes an int[x][z] grid of those tops and
 * precomputes, once per grid, each column's step distance to the nearest column of the other kind
 * and the water top it is closest to. target then reads those tables one column at a time. Heights
 * returned by target are in eighths of a block, so a water top of y maps to y * 8.
 */
package dev.verdant.layers;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Water-top lookups for terrain columns and the shore blending built on them.
 * {@link #NONE} marks a column without source water.
 */
public final class TerrainWater {
    /**
     * Integer.MIN_VALUE is never a real block y, and as the smallest int it drops out of Math.max
     * in bankWaterTop; arithmetic on it such as NONE * 8 or NONE - 1 overflows, so test for it
     * first.
     */
    public static final int NONE = Integer.MIN_VALUE;

    private TerrainWater() {
    }

    /** One above the worldgen surface if that block is source water, otherwise {@link #NONE}. */
    public static int noiseWaterTop(ChunkAccess chunk, int localX, int localZ) {
        // WORLD_SURFACE_WG is the worldgen-stage heightmap, so this works on chunks still being
        // generated; the fluid is read at the height it reports.
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, localX, localZ);
        // localX and localZ are offsets inside the chunk, shifted by the chunk's minimum block
        // coordinates to form the world position.
        FluidState fluid = chunk.getFluidState(new BlockPos(
                chunk.getPos().getMinBlockX() + localX, y, chunk.getPos().getMinBlockZ() + localZ));
        // Example: a source water block at the reported y 62 gives 63; flowing water, another
        // fluid or no fluid gives NONE.
        return fluid.is(FluidTags.WATER) && fluid.isSource() ? y + 1 : NONE;
    }

    /** Top of the source-water column starting at the bed or just above it, otherwise {@link #NONE}. */
    public static int waterTop(ChunkAccess chunk, BlockPos bed) {
        // A mutable copy, so the upward walk moves one position instead of allocating a new one
        // per step, and bed is left unchanged.
        BlockPos.MutableBlockPos cursor = bed.mutable();
        // The bed itself may be the first water block or the block under it, so one step up is
        // tried before giving up.
        if (!chunk.getFluidState(cursor).is(FluidTags.WATER)
                || !chunk.getFluidState(cursor).isSource()) {
            cursor.move(Direction.UP);
        }
        if (!chunk.getFluidState(cursor).is(FluidTags.WATER)
                || !chunk.getFluidState(cursor).isSource()) {
            return NONE;
        }
        // The cursor is known to be source water here, so the first step up needs no check. Trace:
        // sand at 60, source water at 61 to 63, air at 64: the cursor goes 60, 61, 62, 63, 64, and
        // 64 is returned as the first y above the water.
        do {
            cursor.move(Direction.UP);
        } while (cursor.getY() < chunk.getMaxBuildHeight()
                && chunk.getFluidState(cursor).is(FluidTags.WATER)
                && chunk.getFluidState(cursor).isSource());
        // If the water reaches the build limit the walk stops there, so the result is never above
        // getMaxBuildHeight().
        return cursor.getY();
    }

    /** Highest water top in the 3x3 neighbourhood around the column. */
    public static int bankWaterTop(int[][] waterTop, int x, int z) {
        // Starting at NONE keeps a 3x3 block with no water at NONE, while any real top wins the
        // max. Bounds are not checked, so x and z must be at least 1 away from every edge of the
        // array.
        int top = NONE;
        for (int sampleX = -1; sampleX <= 1; sampleX++) {
            for (int sampleZ = -1; sampleZ <= 1; sampleZ++) {
                top = Math.max(top, waterTop[x + sampleX][z + sampleZ]);
            }
        }
        return top;
    }

    /**
     * Blends target heights between dry land and water using the distance of
     * each column to the shoreline.
     *
     * <p>Dry columns near water are anchored to the nearest water top; where
     * several water levels are present, that anchor is blended with the
     * average of nearby anchors.
     */
    public static final class ShoreField {
        /**
         * Per-column water top or NONE, indexed [x][z]; the caller's array is stored as is, so
         * later writes to it show through here.
         */
        private final int[][] water;
        /**
         * Steps from each wet column to the nearest dry column, 0 on dry columns; distance() reads
         * it only for wet columns.
         */
        private final int[][] dryDistance;
        /**
         * Steps from each dry column to the nearest water column, 0 on water columns; distance()
         * reads it only for dry columns.
         */
        private final int[][] wetDistance;
        /**
         * Top of the nearest water column, the higher one on ties; it is the water array itself
         * when the grid is all wet or all dry.
         */
        private final int[][] nearestWater;
        /**
         * Prefix sums of nearestWater * 8, one row and one column larger than the grid; null
         * unless at least two different water tops occur.
         */
        private final long[][] planePrefix;
        /**
         * Smoothstep radius, in columns, for dry columns; wetBlendRadius does the same for water
         * columns.
         */
        private final int blendRadius;
        private final int wetBlendRadius;

        public ShoreField(int[][] water, int blendRadius) {
            this(water, blendRadius, blendRadius);
        }

        public ShoreField(int[][] water, int blendRadius, int wetBlendRadius) {
            this.water = water;
            this.blendRadius = blendRadius;
            this.wetBlendRadius = wetBlendRadius;
            // One pass counts water columns and notes whether any top differs from the first one
            // seen; tops of 62 and 63 in one grid set mixedTiers.
            int firstTop = NONE;
            int waterColumns = 0;
            boolean mixedTiers = false;
            for (int[] column : water) {
                for (int top : column) {
                    if (top != NONE) {
                        waterColumns++;
                        if (firstTop == NONE) {
                            firstTop = top;
                        } else if (firstTop != top) {
                            mixedTiers = true;
                        }
                    }
                }
            }
            // Uniformly wet or dry areas skip the distance propagation below.
            if (waterColumns == 0 || waterColumns == water.length * water[0].length) {
                dryDistance = new int[water.length][water[0].length];
                wetDistance = new int[water.length][water[0].length];
                // In a uniform grid there is no nearest water column to search for, so the water
                // array is shared.
                nearestWater = water;
                // width + length is larger than any step distance in the grid, so it reads as
                // farther than every real distance. The array for the kind of column that is
                // absent keeps its zeros and is never read.
                int unknown = water.length + water[0].length;
                for (int[] column : (waterColumns == 0 ? wetDistance : dryDistance)) {
                    Arrays.fill(column, unknown);
                }
                planePrefix = null;
                return;
            }
            // false puts the zeros on dry columns, which gives each wet column its distance to
            // land.
            dryDistance = distances(water, false);
            int[][][] sources = sources(water);
            wetDistance = sources[0];
            nearestWater = sources[1];
            // With a single water level the neighbourhood mean equals the nearest top, so the
            // table is built only when levels differ.
            planePrefix = mixedTiers
                    ? new long[water.length + 1][water[0].length + 1] : null;
            if (mixedTiers) {
                for (int x = 0; x < water.length; x++) {
                    for (int z = 0; z < water[0].length; z++) {
                        // Inclusive 2D prefix sum: [x+1][z+1] holds the total over columns 0..x by
                        // 0..z. It is found as the cell value plus the sums above and to the left,
                        // minus their overlap.
                        planePrefix[x + 1][z + 1] = nearestWater[x][z] * 8L
                                + planePrefix[x][z + 1] + planePrefix[x + 1][z]
                                - planePrefix[x][z];
                    }
                }
            }
        }

        /**
         * Distance to the nearest water column and that column's water top,
         * found by a multi-source breadth-first search; ties keep the higher top.
         */
        private static int[][][] sources(int[][] water) {
            int width = water.length, length = water[0].length;
            // Larger than any chessboard distance in the grid, so each non-water column starts out
            // as farther than every real distance.
            int unknown = width + length;
            int[][] distance = new int[width][length];
            int[][] owner = new int[width][length];
            // Each column is queued at most once. Sources go in at 0, and every other column goes
            // in when its distance first drops from unknown, which in FIFO order is already its
            // final value, so width * length slots are enough.
            int[] queue = new int[width * length];
            int head = 0, tail = 0;
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    owner[x][z] = water[x][z];
                    distance[x][z] = water[x][z] == NONE ? unknown : 0;
                    if (water[x][z] != NONE) {
                        // Columns are packed as x * length + z and unpacked below with / and %.
                        queue[tail++] = x * length + z;
                    }
                }
            }
            while (head < tail) {
                int encoded = queue[head++];
                int x = encoded / length, z = encoded % length;
                int candidate = distance[x][z] + 1;
                // All eight neighbours, diagonals included, so distances are in chessboard steps:
                // a column two east and one north of water gets 2.
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        if (dx == 0 && dz == 0) {
                            continue;
                        }
                        int nx = x + dx, nz = z + dz;
                        if (nx < 0 || nx >= width || nz < 0 || nz >= length) {
                            continue;
                        }
                        if (candidate < distance[nx][nz]) {
                            distance[nx][nz] = candidate;
                            owner[nx][nz] = owner[x][z];
                            queue[tail++] = nx * length + nz;
                        } else if (candidate == distance[nx][nz]) {
                            owner[nx][nz] = Math.max(owner[nx][nz], owner[x][z]);
                        }
                    }
                }
            }
            return new int[][][] {distance, owner};
        }

        /**
         * Chessboard distance from each column to the nearest column whose wet state equals wet,
         * computed with two raster sweeps instead of a queue.
         */
        private static int[][] distances(int[][] water, boolean wet) {
            int width = water.length, length = water[0].length;
            int unknown = width + length;
            int[][] distance = new int[width][length];
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    distance[x][z] = (water[x][z] != NONE) == wet ? 0 : unknown;
                }
            }
            // Two-pass sweep (forward, then backward) over the 8-neighbourhood.
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < length; z++) {
                    int best = distance[x][z];
                    // Forward pass: the left neighbour and the three neighbours in row x-1 were
                    // already updated earlier in this sweep.
                    if (z > 0) best = Math.min(best, distance[x][z - 1] + 1);
                    if (x > 0) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (z + dz >= 0 && z + dz < length) {
                                best = Math.min(best, distance[x - 1][z + dz] + 1);
                            }
                        }
                    }
                    distance[x][z] = best;
                }
            }
            // Backward pass mirrors the first, so distances arrive at every column from all eight
            // directions; unknown + 1 stays far from int overflow.
            for (int x = width - 1; x >= 0; x--) {
                for (int z = length - 1; z >= 0; z--) {
                    int best = distance[x][z];
                    if (z + 1 < length) best = Math.min(best, distance[x][z + 1] + 1);
                    if (x + 1 < width) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (z + dz >= 0 && z + dz < length) {
                                best = Math.min(best, distance[x + 1][z + dz] + 1);
                            }
                        }
                    }
                    distance[x][z] = best;
                }
            }
            return distance;
        }

        /**
         * Distance to the nearest column of the other kind, minus one, so columns right at the
         * shoreline get 0. Example: a dry column two steps from water has wetDistance 2 and
         * returns 1.
         */
        public int distance(int x, int z) {
            return Math.max(0, (water[x][z] != NONE ? dryDistance : wetDistance)[x][z] - 1);
        }

        /**
         * originalTop and desiredTop are in eighths of a block; waterTop is in blocks, or NONE for
         * a dry column.
         */
        public int target(int x, int z, int originalTop, int desiredTop, int waterTop) {
            boolean wet = waterTop != NONE;
            // When the passed waterTop disagrees with the grid, no blending is done. A column that
            // is now wet stays at least one eighth below both its old top and the water surface; a
            // column that is now dry keeps originalTop.
            if (wet != (water[x][z] != NONE)) {
                return wet
                        ? Math.min(originalTop - 1, waterTop * 8 - 1)
                        : originalTop;
            }
            int distance = distance(x, z);
            // Smoothstep of distance over the radius, so t stays in 0..1. With radius 4, distance
            // 2 gives linear 0.5 and t 0.5, and distance 1 gives t 0.15625.
            double linear = Math.min(1.0, distance / (double) (wet ? wetBlendRadius : blendRadius));
            double t = linear * linear * (3.0 - 2.0 * linear);
            if (wet) {
                // The bed anchor sits half a block below the surface: waterTop 63 gives 504 - 4 =
                // 500. With desiredTop 480 and t 0.5 the result is round(500 - 21 * 0.5) = 490,
                // and the cap of 503 keeps the bed below the surface.
                int oldTop = waterTop * 8 - 4;
                int target = (int) Math.round(oldTop
                        + (desiredTop - 1.0 - oldTop) * t);
                return Math.min(target, waterTop * 8 - 1);
            }
            // Far enough from water the desired top is used unchanged, and the shoreline work is
            // skipped.
            if (t == 1.0) {
                return desiredTop;
            }
            double shoreline = nearestWater[x][z] * 8.0;
            // With mixed levels, the nearest top is pulled toward the mean of nearest tops in a
            // window of up to 13 by 13 columns, clipped at the grid edges, and more strongly the
            // farther the column is from water. Columns touching water (distance 0) keep their own
            // nearest top.
            if (planePrefix != null && distance > 0) {
                int planeRadius = 6;
                int minX = Math.max(0, x - planeRadius);
                int minZ = Math.max(0, z - planeRadius);
                int maxX = Math.min(water.length, x + planeRadius + 1);
                int maxZ = Math.min(water[0].length, z + planeRadius + 1);
                // Box sum over columns [minX, maxX) by [minZ, maxZ), taken from four prefix
                // entries.
                long sum = planePrefix[maxX][maxZ] - planePrefix[minX][maxZ]
                        - planePrefix[maxX][minZ] + planePrefix[minX][minZ];
                // At distance 3 the weight is 0.5, so the anchor moves halfway toward the window
                // mean; from distance 6 on, it takes the mean fully.
                double weight = Math.min(1.0, distance / (double) planeRadius);
                weight = weight * weight * (3.0 - 2.0 * weight);
                shoreline += (sum / (double) ((maxX - minX) * (maxZ - minZ))
                        - shoreline) * weight;
            }
            // The dry anchor sits at most one unit above the water plane.
            double shore = Math.min(originalTop, shoreline + 1);
            // Example: nearest top 63 gives shoreline 504 and shore min(originalTop, 505). With
            // originalTop 520, desiredTop 530 and t 0.5 the result is round(517.5) = 518.
            return (int) Math.round(shore + (desiredTop - shore) * t);
        }
    }
}
