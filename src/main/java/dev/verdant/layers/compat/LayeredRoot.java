/*
 * Supplies the state, collision geometry and leftover block for tree roots that fill only part of
 * a block's height. HEIGHT holds the root's height in eighths. shape builds a layer cap with a
 * trunk column, and for wide roots contactHeights samples the 3x3 neighbourhood so the
 * three-argument shape can reach down to each neighbour's surface. slices reads per-layer
 * materials from a block entity implementing Data, falling back to one repeated material, and
 * decay turns those slices into the layer block the root leaves behind.
 */
package dev.verdant.layers.compat;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainMaterials;
import dev.verdant.layers.VerdantLayers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Geometry and slice helpers for partially layered tree roots. */
public final class LayeredRoot {
    private LayeredRoot() {
    }

    /**
     * Ranges from 1 to 8 eighths; 8 is a full-height root.
     */
    public static final IntegerProperty HEIGHT = IntegerProperty.create("geostep_layers", 1, 8);

    /** Block entity storage for a root's per-layer materials. */
    public interface Data {
        List<String> geostep$slices();

        void geostep$setSlices(List<String> slices);
    }

    /** Slices and species of a removed root. */
    public record Saved(List<String> slices, Object species) {
    }

    public static boolean partial(BlockState state) {
        // States without HEIGHT are never partial.
        return state.hasProperty(HEIGHT) && state.getValue(HEIGHT) < 8;
    }

    /** On servers reads through the lighting chunk; a missing chunk reads as air. */
    public static BlockState stateAt(BlockGetter level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            // Shifting block coordinates right by 4 gives chunk coordinates, so x 37 is in chunk
            // 2.
            var chunk = server.getChunkSource().getChunkForLighting(pos.getX() >> 4, pos.getZ() >> 4);
            return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
        }
        return level.getBlockState(pos);
    }

    /** Layer cap plus a centred trunk column of the given radius in sixteenths. */
    public static VoxelShape shape(BlockState state, int radius) {
        var height = state.getValue(HEIGHT) / 8.0;
        var cap = Shapes.box(0, 0, 0, 1, height, 1);
        if (radius <= 0) return cap;
        // Radius is clamped to 8 sixteenths so the column stays inside the block; radius 4 at
        // height 3 gives a column 0.5 wide from y 0.375 to 1.
        var r = Math.min(8, radius) / 16.0;
        return Shapes.or(cap, Shapes.box(0.5-r, height, 0.5-r, 0.5+r, 1, 0.5+r));
    }

    /** Surface heights in eighths of the 3x3 neighbourhood of a wide root, indexed (z + 1) * 3 + x + 1. */
    public static List<Integer> contactHeights(BlockGetter level, BlockPos pos, BlockState root, int radius) {
        // A radius up to 8 stays inside the root's own block, so only its own height is needed.
        if (radius <= 8) return List.of(root.getValue(HEIGHT));
        var heights = new ArrayList<Integer>(9);
        for (var z = -1; z <= 1; z++) {
            for (var x = -1; x <= 1; x++) {
                if (x == 0 && z == 0) {
                    heights.add(root.getValue(HEIGHT));
                    continue;
                }
                // Stays 8, a full block with no reach below, when neither checked cell yields a
                // surface.
                var height = 8;
                // Checks the neighbour at the root's level, then the one below; a 5-layer block
                // one cell down gives -8 + 5 = -3.
                for (var y = 0; y >= -1; y--) {
                    var state = stateAt(level, pos.offset(x, y, z));
                    // Fluid ends the search and leaves the default of 8.
                    if (!state.getFluidState().isEmpty()) break;
                    if (state.getBlock() instanceof TerrainLayerBlock) {
                        height = y * 8 + state.getValue(TerrainLayerBlock.LAYERS);
                        break;
                    }
                    if (state.hasProperty(HEIGHT)) {
                        height = y * 8 + state.getValue(HEIGHT);
                        break;
                    }
                    if (TerrainMaterials.material(state) != null) {
                        height = y * 8 + 8;
                        break;
                    }
                    // An unrecognised solid block ends the search with 8; air or a replaceable
                    // block lets it look one cell lower.
                    if (!state.isAir() && !state.canBeReplaced()) break;
                }
                heights.add(height);
            }
        }
        return List.copyOf(heights);
    }

    /** Wide trunks reach into neighbouring cells down to each sampled surface height. */
    public static VoxelShape shape(BlockState state, int radius, List<Integer> contactHeights) {
        if (radius <= 8) return shape(state, radius);
        // Clamped to 24 sixteenths, 1.5 blocks, so the trunk reaches at most into the adjacent
        // cells.
        var r = Math.min(24, radius) / 16.0;
        var best = Shapes.box(0, 0, 0, 1, state.getValue(HEIGHT) / 8.0, 1);
        for (var z = -1; z <= 1; z++) {
            for (var x = -1; x <= 1; x++) {
                // Intersects the trunk square with cell (x, z); radius 16 gives r = 1 and a column
                // from -0.5 to 1.5, so each neighbour gets a half-block strip.
                var minX = Math.max(x, 0.5 - r);
                var maxX = Math.min(x + 1, 0.5 + r);
                var minZ = Math.max(z, 0.5 - r);
                var maxZ = Math.min(z + 1, 0.5 + r);
                var floor = contactHeights.get(((z + 1) * 3) + x + 1) / 8.0;
                // Cells the trunk misses, or whose surface is at the full top (floor 1), add
                // nothing; a negative floor lets the box extend below the root's block.
                if (minX < maxX && minZ < maxZ && floor < 1) {
                    best = Shapes.or(best, Shapes.box(minX, floor, minZ, maxX, 1, maxZ));
                }
            }
        }
        return best;
    }

    /** Stored slices if present, otherwise the primitive's material (or dirt) for every layer. */
    public static List<String> slices(BlockGetter level, BlockPos pos, BlockState root, Block primitive) {
        // An empty stored list counts as absent, so the fallback applies.
        if (level.getBlockEntity(pos) instanceof Data data && !data.geostep$slices().isEmpty()) {
            return data.geostep$slices();
        }
        var material = TerrainMaterials.material(primitive.defaultBlockState());
        // One entry per layer: HEIGHT 5 with no known material gives five "dirt" entries.
        return Collections.nCopies(root.getValue(HEIGHT), material == null ? "dirt" : material);
    }

    /** Layer block left behind by the root; mixed when its slices differ. */
    public static BlockState decay(BlockGetter level, BlockPos pos, BlockState root, Block primitive) {
        var slices = slices(level, pos, root, primitive);
        // The first slice is compared against the others; the list is never empty here, since
        // stored lists are checked non-empty and HEIGHT is at least 1.
        var lower = slices.getFirst();
        var mixed = slices.stream().anyMatch(material -> !material.equals(lower));
        var block = mixed ? VerdantLayers.MIXED_LAYER.get()
                : VerdantLayers.LAYERS.get(lower).get();
        // The layer count carries over from the root, so the leftover block keeps its height.
        return block.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, root.getValue(HEIGHT));
    }
}
