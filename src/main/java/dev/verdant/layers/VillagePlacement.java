/*
 * Converts per-chunk terrain data recorded during world generation into values that village and
 * structure placement can use: layer counts, road heights, road materials and vertical offsets for
 * rigid jigsaw pieces. Each lookup reads a 256-entry list attached to the chunk, indexed as localZ
 * * 16 + localX. When that list is not full size, or the chunk is not loaded in the generation
 * region, the lookup falls back to a full block, the caller's fallback, null or zero. The two
 * ThreadLocals carry per-thread placement state, and active() reports whether an offset is set on
 * the current thread.
 */
package dev.verdant.layers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class VillagePlacement {
    public static final ThreadLocal<Boolean> ROAD = new ThreadLocal<>();
    /**
     * Any value stored here makes active() true for this thread, including zero.
     */
    public static final ThreadLocal<Integer> OFFSET = new ThreadLocal<>();

    public static boolean active() {
        return OFFSET.get() != null;
    }

    /**
     * Returns how many eighths (1 to 8) of the block at position count as filled. Layer blocks
     * report their LAYERS value. Smoothable blocks without a block entity are checked against the
     * column's pending cap, and every other case counts as a full block.
     */
    public static int roadLayers(LevelReader level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        if (state.getBlock() instanceof TerrainLayerBlock) return state.getValue(TerrainLayerBlock.LAYERS);
        if (TerrainSmoothing.material(state) != null && !state.hasBlockEntity()) {
            ChunkAccess chunk = level.getChunk(position.getX() >> 4, position.getZ() >> 4);
            List<Integer> caps = chunk.getData(VerdantLayers.PENDING_CAPS);
            // A cap list that is not exactly 256 entries is treated as having no cap data, so the
            // block counts as full.
            if (caps.size() != 16 * 16) return 8;
            int localX = Math.floorMod(position.getX(), 16);
            int localZ = Math.floorMod(position.getZ(), 16);
            int cap = caps.get(localZ * 16 + localX);
            // A cap is a surface height in eighths, with Integer.MIN_VALUE meaning none. For
            // example, cap 69 gives floorDiv(68, 8) = 8 and floorMod(68, 8) + 1 = 5, so the block
            // at y = 8 counts as 5 layers. Positions listed in STRUCTURE_TERRAIN keep the full
            // height.
            return cap != Integer.MIN_VALUE
                    && Math.floorDiv(cap - 1, 8) == position.getY()
                    && !chunk.getData(VerdantLayers.STRUCTURE_TERRAIN).contains(position.asLong())
                    ? Math.floorMod(cap - 1, 8) + 1 : 8;
        }
        return 8;
    }

    /**
     * Returns the recorded road height for the column only when level is a WorldGenRegion that
     * holds the chunk; otherwise fallback is returned unchanged.
     */
    public static int roadHeight(LevelReader level, int x, int z, int fallback) {
        if (level instanceof WorldGenRegion region && region.hasChunk(x >> 4, z >> 4)) {
            List<Integer> heights = region.getChunk(x >> 4, z >> 4).getData(VerdantLayers.ROAD_HEIGHTS);
            if (heights.size() == 16 * 16) return heights.get(Math.floorMod(z, 16) * 16 + Math.floorMod(x, 16));
        }
        return fallback;
    }

    public static BlockState roadMaterial(LevelReader level, BlockPos position) {
        if (level instanceof WorldGenRegion region && region.hasChunk(position.getX() >> 4, position.getZ() >> 4)) {
            List<String> materials = region.getChunk(position).getData(VerdantLayers.ROAD_MATERIALS);
            if (materials.size() == 16 * 16) {
                int index = Math.floorMod(position.getZ(), 16) * 16 + Math.floorMod(position.getX(), 16);
                // Materials are stored as block id strings and are resolved to the block's default
                // state through the registry.
                return BuiltInRegistries.BLOCK.get(ResourceLocation.parse(materials.get(index))).defaultBlockState();
            }
        }
        return null;
    }

    /**
     * Returns how many blocks a rigid piece must shift vertically for its ground floor to sit on
     * the graded surface at its bounding-box centre. Non-rigid pieces, and cases with no data, get
     * 0.
     */
    public static int offset(WorldGenLevel level, PoolElementStructurePiece piece) {
        if (piece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID) return 0;
        BlockPos center = piece.getBoundingBox().getCenter();
        if (!(level instanceof WorldGenRegion region) || !region.hasChunk(center.getX() >> 4, center.getZ() >> 4)) return 0;
        List<Integer> heights = region.getChunk(center).getData(VerdantLayers.GRADED_HEIGHTS);
        if (heights.size() != 16 * 16) return 0;
        int surface = heights.get(Math.floorMod(center.getZ(), 16) * 16 + Math.floorMod(center.getX(), 16));
        // This rounds the surface (in eighths) up to a whole block. For example, surface 521 gives
        // floorDiv(528, 8) = 66; with minY 60 and ground delta 1, the offset is 66 - 61 = 5.
        int snapped = Math.floorDiv(surface + 8 - 1, 8);
        return snapped - (piece.getBoundingBox().minY() + piece.getGroundLevelDelta());
    }

    /**
     * Same as the five-argument form, with no planned snapshot.
     */
    public static void support(WorldGenLevel level, PoolElementStructurePiece piece, BoundingBox chunk, int offset) {
        support(level, piece, chunk, offset, null);
    }

    public static void support(WorldGenLevel level, PoolElementStructurePiece piece, BoundingBox chunk,
            int offset, StructureFoundations.Snapshot planned) {
        if (piece.getElement().getProjection() != StructureTemplatePool.Projection.RIGID) return;
        // The box is shifted by the same offset the piece is placed with, so foundations are built
        // under the moved floor at minY + ground delta.
        BoundingBox box = piece.getBoundingBox().moved(0, offset, 0);
        StructureFoundations.supportAtFloor(level, box, chunk, box.minY() + piece.getGroundLevelDelta(), 1, planned);
    }
}
