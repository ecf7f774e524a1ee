package dev.verdant.layers;

import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Safety checks for terrain edits.
 */
final class TerrainSafety {

    /**
     * Layers per full block.
     */
    private static final int CAP_UNITS = 8;
    /**
     * Height difference in blocks that marks a steep column.
     */
    private static final int STEEP_THRESHOLD = 4;

    /** Returns the removable cap depth as layer units. */
    static int cutBudget(ChunkAccess chunk, BlockPos top) {
        int depth = 0;
        BlockPos.MutableBlockPos sample = top.mutable();
        for (int d = 1; d <= 49; d++) {
            BlockState state = chunk.getBlockState(sample.setY(top.getY() - d));
            // Counting stops at the first air or fluid block, or before reaching the minimum build
            // height.
            if (!state.isAir() && state.getFluidState().isEmpty() && top.getY() - d > chunk.getMinBuildHeight()) {
                depth = d;
            } else {
                break;
            }
        }
        // The top 3 solid blocks are always kept; e.g. 10 solid blocks give (10 - 3) * 8 = 56
        // units, 3 or fewer give 0, and the 49-block scan limit caps the result at 368.
        return depth < 4 ? 0 : Math.max(0, depth - 3) * CAP_UNITS;
    }

    /**
     * Clamps removable depths to the maximum, zeroes steep interior columns and
     * limits neighbouring depths to differ by at most one block of layers.
     *
     * <p>The steep-cliff decision depends only on terrain heights, not on already
     * modified cap depths.</p>
     */
    static int[][] blendCutBudgets(int[][] budgets, int[][] heights, int maximum) {
        int width = budgets.length;
        // Needs at least one row; heights must have the same dimensions as budgets.
        int depth = budgets[0].length;
        int[][] result = new int[width][depth];
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                int budget = Math.min(maximum, Math.max(0, budgets[x][z]));
                // Edge columns lack four neighbours and are never zeroed for steepness.
                if (x > 0 && z > 0 && x + 1 < width && z + 1 < depth) {
                    int center = heights[x][z];
                    if (Math.abs(heights[x - 1][z] - center) >= STEEP_THRESHOLD
                            || Math.abs(heights[x + 1][z] - center) >= STEEP_THRESHOLD
                            || Math.abs(heights[x][z - 1] - center) >= STEEP_THRESHOLD
                            || Math.abs(heights[x][z + 1] - center) >= STEEP_THRESHOLD) {
                        budget = 0;
                    }
                }
                result[x][z] = budget;
            }
        }
        // A forward sweep followed by a backward sweep makes each cell the minimum over all cells
        // of that cell's budget plus 8 per step of Manhattan distance, e.g. a row 0, 40, 40, 40
        // becomes 0, 8, 16, 24.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                if (x > 0) result[x][z] = Math.min(result[x][z], result[x - 1][z] + CAP_UNITS);
                if (z > 0) result[x][z] = Math.min(result[x][z], result[x][z - 1] + CAP_UNITS);
            }
        }
        for (int x = width - 1; x >= 0; x--) {
            for (int z = depth - 1; z >= 0; z--) {
                if (x + 1 < width) result[x][z] = Math.min(result[x][z], result[x + 1][z] + CAP_UNITS);
                if (z + 1 < depth) result[x][z] = Math.min(result[x][z], result[x][z + 1] + CAP_UNITS);
            }
        }
        return result;
    }

    /** True when any horizontal neighbour's height differs from this column's by at least the threshold. */
    static boolean cliff(int x, int z, IntBinaryOperator heights, int threshold) {
        int center = heights.applyAsInt(x, z);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (Math.abs(heights.applyAsInt(x + dir.getStepX(), z + dir.getStepZ()) - center) >= threshold) return true;
        }
        return false;
    }

    /** True when the top lies more than two blocks below the noise surface or air is within four blocks below it. */
    static boolean exposedCavity(ChunkAccess chunk, BlockPos top, double noiseTop) {
        // For example, a top at 60 with a noise surface at 62.5 counts, because 62 < 62.5.
        if (top.getY() + 2 < noiseTop) return true;
        for (int depth = 1; depth <= 4; depth++) {
            if (chunk.getBlockState(top.below(depth)).isAir()) return true;
        }
        return false;
    }

    /**
     * True when no block from the desired height up to the old position is air
     * or a fluid-holding block other than a terrain layer.
     */
    static boolean canLower(ChunkAccess chunk, BlockPos old, int desired) {
        // Desired counts eighths of a block from y 0, so 97 through 104 map to block 12 and 96
        // maps to block 11. If that block is not below old, nothing is checked and the result is
        // true.
        int y = Math.floorDiv(desired - 1, 8);
        for (int at = y; at < old.getY(); at++) {
            BlockState state = chunk.getBlockState(old.atY(at));
            // Air always fails; a fluid fails only outside a terrain layer, so waterlogged layers
            // may be lowered through.
            if (state.isAir() || !(state.getBlock() instanceof TerrainLayerBlock) && !state.getFluidState().isEmpty()) return false;
        }
        return true;
    }
}
