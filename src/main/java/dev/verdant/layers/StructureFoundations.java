/*
 * Keeps structure pieces resting firmly on terrain layers during world generation. A caller takes
 * a Snapshot of the structure's box before placing it, then passes it after placement to the
 * repair and support methods. Those methods compare current blocks with the recorded ones to tell
 * what the structure placed. Partial layers under new floor blocks become full base blocks,
 * columns under floors are filled down to solid ground, and gentle villages get shallow soil
 * beneath them and a smooth rise of surrounding soil toward the floor. protectPlacedTerrain
 * records placed blendable blocks in per-chunk data.
 */
package dev.verdant.layers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** Supports structure pieces placed on terrain layers. */
public final class StructureFoundations {
    public static final ThreadLocal<Boolean> PLACING = new ThreadLocal<>();

    private StructureFoundations() {}

    /**
     * Requires a TerrainLayerBlock state; farmland and path layers become dirt, and every other
     * material becomes its base block's default state.
     */
    public static BlockState fullSupport(BlockState layer) {
        String material = ((TerrainLayerBlock) layer.getBlock()).material;
        Block block = material.equals("farmland")
                || material.equals("dirt_path") ? Blocks.DIRT : VerdantLayers.BASE_BLOCKS.get(material);
        return block.defaultBlockState();
    }

    /** Rectangular before-state of a structure's box, used to reconstruct support. */
    public static final class Snapshot {
        private final int minX, minY, minZ, sizeX, sizeY, sizeZ;
        private final int placedMinY;
        private final BlockState[] states;

        private Snapshot(WorldGenLevel level, BoundingBox box, BoundingBox clip) {
            minX = Math.max(box.minX(), clip.minX());
            // placedMinY is the box's lowest row; minY goes one row lower when the build limit
            // allows, so the block the structure will rest on is recorded too.
            placedMinY = Math.max(box.minY(), level.getMinBuildHeight());
            minY = Math.max(placedMinY - 1, level.getMinBuildHeight());
            minZ = Math.max(box.minZ(), clip.minZ());
            // Sizes clamp at 0 when the box and clip do not overlap, leaving an empty snapshot
            // that every loop skips.
            sizeX = Math.max(0, Math.min(box.maxX(), clip.maxX()) - minX + 1);
            sizeY = Math.max(0, Math.min(box.maxY(), level.getMaxBuildHeight() - 1) - minY + 1);
            sizeZ = Math.max(0, Math.min(box.maxZ(), clip.maxZ()) - minZ + 1);
            states = new BlockState[sizeX * sizeY * sizeZ];
            var pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < sizeX; x++) for (int z = 0; z < sizeZ; z++) for (int y = 0; y < sizeY; y++)
                states[index(x, y, z)] = level.getBlockState(pos.set(minX + x, minY + y, minZ + z));
        }

        /**
         * Y varies fastest: with sizeY 5 and sizeZ 3, cell (1, 2, 1) maps to (1 * 3 + 1) * 5 + 2 =
         * 22.
         */
        private int index(int x, int y, int z) {
            return (x * sizeZ + z) * sizeY + y;
        }

        /**
         * Returns null outside the recorded volume, which floorCandidate treats as not placed by
         * the structure.
         */
        private BlockState before(BlockPos pos) {
            int x = pos.getX() - minX, y = pos.getY() - minY, z = pos.getZ() - minZ;
            return x >= 0 && x < sizeX && y >= 0 && y < sizeY
                    && z >= 0 && z < sizeZ ? states[index(x, y, z)] : null;
        }

        /**
         * Records changed non-layer blocks of a blendable material in their chunk's
         * structure-terrain data.
         */
        public void protectPlacedTerrain(WorldGenLevel level) {
            // Collect the positions per chunk first and write each chunk's data once.
            var additions = new HashMap<ChunkAccess, LinkedHashSet<Long>>();
            var pos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < sizeX; x++) for (int z = 0; z < sizeZ; z++)
                for (int y = placedMinY - minY; y < sizeY; y++) {
                    pos.set(minX + x, minY + y, minZ + z);
                    BlockState after = level.getBlockState(pos);
                    if (after.equals(states[index(x, y, z)])
                            || after.getBlock() instanceof TerrainLayerBlock
                            || TerrainSmoothing.material(after) == null) continue;
                    var chunk = level.getChunk(pos);
                    // Each chunk's set is seeded with its existing entries, so earlier positions
                    // survive and duplicates collapse while insertion order is kept.
                    additions.computeIfAbsent(chunk,
                                    key -> new LinkedHashSet<>(key.getData(VerdantLayers.STRUCTURE_TERRAIN)))
                            .add(pos.asLong());
                }
            additions.forEach((chunk, positions) -> chunk.setData(
                    VerdantLayers.STRUCTURE_TERRAIN, List.copyOf(positions)));
        }
    }

    public static Snapshot snapshot(WorldGenLevel level, BoundingBox box, BoundingBox clip) {
        return new Snapshot(level, box, clip);
    }

    /**
     * Where a structure floor now rests on a partial layer that was already there before
     * placement, turns that layer into its full base block.
     */
    public static void repairLayerContacts(WorldGenLevel level, Snapshot before) {
        // Does nothing without a snapshot or outside the overworld.
        if (before == null || !level.getLevel().dimension().equals(Level.OVERWORLD)) return;
        var pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < before.sizeX; x++) for (int z = 0; z < before.sizeZ; z++)
            for (int y = before.placedMinY - before.minY; y < before.sizeY; y++) {
                // Reads the recorded block one row down. y is 0 only when the box starts at the
                // build floor, where nothing below was recorded.
                BlockState old = y == 0 ? null : before.states[before.index(x, y - 1, z)];
                if (old == null || !(old.getBlock() instanceof TerrainLayerBlock)
                        || old.hasBlockEntity()
                        || old.getValue(TerrainLayerBlock.LAYERS) == 8) continue;
                pos.set(before.minX + x, before.minY + y, before.minZ + z);
                if (!floorCandidate(level, pos, level.getBlockState(pos), before)) continue;
                BlockPos support = pos.below();
                BlockState currentSupport = level.getBlockState(support);
                // The support is replaced only if placement left it as it was. UPDATE_CLIENTS
                // sends the change to clients without updating neighbours.
                if (currentSupport.equals(old)) level.setBlock(support,
                        fullSupport(currentSupport), Block.UPDATE_CLIENTS);
            }
    }

    /** Fills the columns below structure floors found within the band around floorY. */
    public static void supportAtFloor(WorldGenLevel level, BoundingBox box, BoundingBox clip,
                                      int floorY, int floorBand, Snapshot before) {
        // The requested floor height serves as the anchor of the accepted band.
        supportVillageFloor(level, box, clip, floorBand, before, floorY);
    }

    /**
     * Finds the lowest floor block in each column of the box and fills beneath it when it
     * lies between one below the anchor and the floor band above it.
     */
    private static void supportVillageFloor(WorldGenLevel level, BoundingBox box,
                                            BoundingBox clip, int floorBand,
                                            Snapshot before, int anchor) {
        if (!level.getLevel().dimension().equals(Level.OVERWORLD)) return;
        int minX = Math.max(box.minX(), clip.minX()), maxX = Math.min(box.maxX(), clip.maxX());
        int minZ = Math.max(box.minZ(), clip.minZ()), maxZ = Math.min(box.maxZ(), clip.maxZ());
        int minY = Math.max(box.minY(), level.getMinBuildHeight());
        int maxY = Math.min(box.maxY(), level.getMaxBuildHeight() - 1);
        // Stops when the box misses the clip or the build height entirely.
        if (minX > maxX || minZ > maxZ || minY > maxY) return;

        int width = maxX - minX + 1, depth = maxZ - minZ + 1;
        int[] floors = new int[width * depth];
        // MAX_VALUE marks a column with no floor candidate.
        Arrays.fill(floors, Integer.MAX_VALUE);
        var pos = new BlockPos.MutableBlockPos();
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
            for (int y = minY; y <= maxY; y++) {
                BlockState state = level.getBlockState(pos.set(x, y, z));
                // Scanning upward and breaking at the first match keeps the lowest floor block in
                // the column.
                if (floorCandidate(level, pos, state, before)) { floors[(x - minX) * depth + z - minZ] = y; break; }
            }

        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            int floorY = floors[(x - minX) * depth + z - minZ];
            // Accepts floors from anchor - 1 to anchor + floorBand. With anchor 64 and band 2 that
            // is 63 to 66, and a negative band counts as 0.
            if (floorY == Integer.MAX_VALUE || floorY < anchor - 1 || floorY > anchor + Math.max(0, floorBand)) continue;
            fillColumn(level, x, floorY, z);
        }
    }

    /**
     * Firms up the soil under a gentle village floor and raises the surrounding soil within
     * three blocks of the box toward the floor height.
     */
    public static void supportGentleVillage(WorldGenLevel level, BoundingBox box,
                                             BoundingBox clip, int floor,
                                             Snapshot before) {
        // Needs a snapshot so that only blocks the structure changed count as floor.
        if (before == null
                || !level.getLevel().dimension().equals(Level.OVERWORLD)) return;
        for (int x = Math.max(box.minX(), clip.minX());
             x <= Math.min(box.maxX(), clip.maxX()); x++)
            for (int z = Math.max(box.minZ(), clip.minZ());
                 z <= Math.min(box.maxZ(), clip.maxZ()); z++) for (int y = floor - 1; y <= floor + 1; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (floorCandidate(level, pos, level.getBlockState(pos), before)) shallowSoil(level, pos);
            }

        var pos = new BlockPos.MutableBlockPos();
        for (int x = Math.max(box.minX() - 3, clip.minX());
             x <= Math.min(box.maxX() + 3, clip.maxX()); x++)
            for (int z = Math.max(box.minZ() - 3, clip.minZ());
                 z <= Math.min(box.maxZ() + 3, clip.maxZ()); z++) {
                // dx and dz are the gaps to the box on each axis, 0 within its span. Their hypot
                // gives a rounded ring, and cells inside the box (distance 0) or 3 or more away
                // are skipped.
                double dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
                double dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
                double distance = Math.hypot(dx, dz);
                if (distance == 0 || distance >= 3) continue;

                // Finds the top block of the generation surface heightmap in this column.
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z) - 1;
                pos.set(x, y, z);
                BlockState state = level.getBlockState(pos);
                String material = TerrainSmoothing.material(state);
                // Only grass, podzol, mycelium and dirt surfaces with air above and a sturdy block
                // below are raised.
                if (!("grass".equals(material) || "podzol".equals(material)
                        || "mycelium".equals(material)
                        || "dirt".equals(material)) || state.hasBlockEntity()
                        || !state.getFluidState().isEmpty()
                        || !level.getBlockState(pos.above()).isAir()
                        || !level.getBlockState(pos.below())
                        .isFaceSturdy(level, pos.below(), Direction.UP)) continue;

                // Surface height in blocks: a layer contributes its eighths and a full block a
                // whole block.
                double top = y + (state.getBlock() instanceof TerrainLayerBlock
                        ? state.getValue(TerrainLayerBlock.LAYERS) / 8D : 1D);
                double t = (3D - distance) / 3D;
                double blend = t * t * (3D - 2D * t);
                // Raises the surface by at most one block toward the floor, eased by a smoothstep
                // of closeness. Distance 1, floor 70 and a 4-layer top at y 68 (top 68.5) give
                // blend 0.741 and target round(69.241 * 8) = 554 eighths against a current 548.
                int target = (int) Math.round((top + Math.min(1D,
                        Math.max(0D, floor - top)) * blend) * 8D);
                int current = (int) Math.round(top * 8D);
                if (target <= current) continue;

                // Splits the target into a row and a layer count: 554 - 1 = 553 gives row 69 and
                // 553 mod 8 + 1 = 2 eighths. The minus one maps an exact block top to 8 layers in
                // the row below rather than 0 in the row above.
                int targetY = Math.floorDiv(target - 1, 8);
                int eighths = Math.floorMod(target - 1, 8) + 1;
                if (targetY > y && !level.getBlockState(new BlockPos(x, targetY, z)).isAir()) continue;
                if (targetY > y) {
                    // The new layer sits on the block above, so the current top becomes
                    // a full block first.
                    level.setBlock(pos, ("grass".equals(material)
                            ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), Block.UPDATE_CLIENTS);
                    // Also turns up to two blocks below into dirt, stopping at the first block
                    // entity, fluid or non-blendable block.
                    if ("grass".equals(material)) for (int below = 1; below <= 2; below++) {
                        BlockPos soilPos = pos.below(below);
                        BlockState soil = level.getBlockState(soilPos);
                        if (soil.hasBlockEntity() || !soil.getFluidState().isEmpty()
                                || TerrainSmoothing.material(soil) == null) break;
                        level.setBlock(soilPos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
                var cap = new BlockPos(x, targetY, z);
                // The new layer keeps the original surface material, so the top stays grass,
                // podzol, mycelium or dirt.
                level.setBlock(cap, VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                        .setValue(TerrainLayerBlock.LAYERS, eighths), Block.UPDATE_CLIENTS);
            }
    }

    /**
     * Fills the up to four blocks of layers and air under a floor with soil when they rest
     * on solid blendable ground.
     */
    private static void shallowSoil(WorldGenLevel level, BlockPos floor) {
        // fillDepth ends as the deepest fillable block above the ground; foundFloor records
        // whether sturdy ground was reached within four blocks.
        int fillDepth = 0;
        boolean foundFloor = false;
        for (int depth = 1; depth <= 4; depth++) {
            BlockPos pos = floor.below(depth);
            BlockState state = level.getBlockState(pos);
            // Block entities and fluids abort the whole fill.
            if (state.hasBlockEntity() || !state.getFluidState().isEmpty()) return;
            String material = TerrainSmoothing.material(state);
            if (state.getBlock() instanceof TerrainLayerBlock || state.is(Blocks.DIRT_PATH)
                    || state.is(Blocks.FARMLAND)) {
                // Farmland and paths are not whole blocks, so they are filled like layers.
                if (material == null) return;
                fillDepth = depth;
                continue;
            }
            // Sturdy ground ends the scan, but only blendable ground is accepted as a base.
            if (state.isFaceSturdy(level, pos, Direction.UP)) {
                if (material == null) return;
                foundFloor = true;
                break;
            }
            // Any other non-air block aborts.
            if (!state.isAir()) return;
            fillDepth = depth;
        }
        if (!foundFloor) return;

        // Fills from the deepest block up: layers become their full block, while air, paths and
        // farmland become dirt. A floor at 70 over air at 69, a grass layer at 68 and sturdy grass
        // at 67 fills 68 with the full base block and 69 with dirt.
        for (int depth = fillDepth; depth >= 1; depth--) {
            BlockPos pos = floor.below(depth);
            BlockState state = level.getBlockState(pos);
            level.setBlock(pos, state.getBlock() instanceof TerrainLayerBlock
                    ? fullSupport(state) : Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    private static boolean floorCandidate(WorldGenLevel level, BlockPos pos, BlockState state, Snapshot before) {
        // Layers, air, leaves and fluid-bearing blocks never count, and the block must have a
        // sturdy bottom face.
        if (state.getBlock() instanceof TerrainLayerBlock || state.isAir()
                || state.is(BlockTags.LEAVES) || !state.getFluidState().isEmpty()) return false;
        if (!state.isFaceSturdy(level, pos, Direction.DOWN)) return false;
        if (before != null) {
            BlockState previous = before.before(pos);
            // Only blocks the structure changed count as its floor.
            return previous != null && !state.equals(previous);
        }
        // Without a snapshot, blendable terrain is not taken as a floor.
        return TerrainSmoothing.material(state) == null;
    }

    private static void fillColumn(WorldGenLevel level, int x, int floorY, int z) {
        var pos = new BlockPos.MutableBlockPos();
        // Walks down from just below the floor to the build floor, stopping early at any block
        // entity.
        for (int y = floorY - 1; y >= level.getMinBuildHeight(); y--) {
            pos.set(x, y, z);
            BlockState old = level.getBlockState(pos);
            if (old.hasBlockEntity()) break;
            // Layers become full blocks and the walk continues, so gaps beneath them are filled as
            // well.
            if (old.getBlock() instanceof TerrainLayerBlock) {
                level.setBlock(pos, fullSupport(old), Block.UPDATE_CLIENTS);
                continue;
            }
            // Stops at the first block with a sturdy top, or at any block that is not air, water,
            // lava or replaceable.
            if (old.isFaceSturdy(level, pos, Direction.UP)
                    || (!old.isAir() && !old.is(Blocks.WATER)
                        && !old.is(Blocks.LAVA) && !old.canBeReplaced())) break;
            // Air, water, lava and replaceable blocks under the floor become cobblestone.
            level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
