/*
 * Game tests for how terrain grading treats water. Each test builds a small column of dirt, water
 * or shore blocks high in the test level, runs TerrainWater and TerrainSmoothing on it, then
 * checks the blocks and fluids. Heights passed to gradeColumn and ShoreField.target are in eighths
 * of a block, so block b capped with n layers stands for b*8+n. waterTop and the water arrays
 * instead hold the block Y just above the source plane, with Integer.MIN_VALUE meaning no water.
 * bed, resetColumn and assertWaterPlane are the shared fixture, reset and check steps; only the
 * shoreline test waits for fluid ticks.
 */
package dev.verdant.layers;

import com.mojang.serialization.Codec;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the verdantlayers namespace; with prefixing turned off, the template
 * name "empty" is used as written instead of being prefixed with the class name.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class WaterGameTests {
    /**
     * Takes the relative (4,4,4) column but lifts it to 24 below the build limit, so every cell
     * the tests touch, at most 8 above it, stays inside the world.
     */
    private static BlockPos bed(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(4, 4, 4))
                .atY(helper.getLevel().getMaxBuildHeight() - 24);
    }

    /**
     * Rebuilds the 14 cells from 5 below to 8 above position: dirt up to and including position,
     * then waterDepth water sources, then air. With waterDepth 4, water fills Y+1..Y+4 and
     * waterTop reports Y+5; with 0 the column is dry.
     */
    private static void resetColumn(GameTestHelper helper, BlockPos position, int waterDepth) {
        ServerLevel level = helper.getLevel();
        for (int dy = -5; dy <= 8; dy++) {
            level.setBlock(position.above(dy), dy <= 0 ? Blocks.DIRT.defaultBlockState()
                    : dy <= waterDepth ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Checks a graded wet column. newBed must hold the dirt layer block with the given layer
     * count, and be waterlogged with a source exactly when it is partial, so layers 8 means a dry
     * full cap. Every cell up to top-1 must be a source, top must have no fluid, and waterTop must
     * still read top.
     */
    private static void assertWaterPlane(GameTestHelper helper, BlockPos newBed, int top, int layers) {
        ServerLevel level = helper.getLevel();
        BlockState state = level.getBlockState(newBed);
        helper.assertTrue(state.is(VerdantLayers.LAYERS.get("dirt").get()), "Graded bed has the intended terrain layer");
        helper.assertTrue(state.getValue(TerrainLayerBlock.LAYERS) == layers, "Graded bed keeps its exact eighth height");
        helper.assertTrue(state.getValue(TerrainLayerBlock.WATERLOGGED) == layers < 8, "Only partial underwater caps are waterlogged");
        helper.assertTrue(level.getFluidState(newBed).isSource() == layers < 8, "A full cap never contains a hidden water source");
        for (int y = newBed.getY() + 1; y < top; y++) {
            BlockPos p = new BlockPos(newBed.getX(), y, newBed.getZ());
            helper.assertTrue(level.getBlockState(p).is(Blocks.WATER) && level.getFluidState(p).isSource(),
                    "Every cell from the graded bed to the original water plane is a source: " + y);
        }
        helper.assertTrue(level.getFluidState(newBed.atY(top)).isEmpty(), "Water does not rise above its original plane");
        helper.assertTrue(TerrainWater.waterTop(level.getChunkAt(newBed), newBed) == top,
                "The continuous water plane is unchanged after grading");
    }

    @GameTest(template = "empty")
    public static void wetColumnGradingPreservesWaterPlane(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos p = bed(helper);
        LevelChunk chunk = level.getChunkAt(p);
        // resetColumn with depth 4 puts water at Y+1..Y+4, so the plane is Y+5.
        int top = p.getY() + 5;

        // move -2 sinks the surface into the dirt under the bed, and move 1 lifts it one block
        // into the water. Each of the eight layer counts starts from a freshly reset column.
        for (int move : new int[] { -2, 1 }) {
            for (int n = 1; n <= 8; n++) {
                resetColumn(helper, p, 4);
                int originalTop = TerrainWater.waterTop(chunk, p);
                helper.assertTrue(originalTop == top, "Fixture contains an original four-block-deep water column");
                // Example: move -2 and n 3 give (Y-2)*8+3, which is expected at block
                // floorDiv((Y-2)*8+2, 8) = Y-2 with 3 layers. n 8 gives (Y-1)*8, which is still
                // block Y-2 but full.
                int desired = (p.getY() + move) * 8 + n;
                TerrainSmoothing.gradeColumn(chunk, p, desired, "dirt", originalTop);
                assertWaterPlane(helper, p.atY(Math.floorDiv(desired - 1, 8)), top, n);
            }
        }

        // The second half checks ShoreField clipping: a 64 by 64 field with every column at the
        // same plane, queried at its centre for a height twelve blocks above that plane.
        resetColumn(helper, p, 4);
        int[][] water = new int[64][64];
        for (int[] row : water) {
            Arrays.fill(row, top);
        }
        int clipped = new TerrainWater.ShoreField(water, 24).target(32, 32, (p.getY() + 1) * 8, (top + 12) * 8, top);
        TerrainSmoothing.gradeColumn(chunk, p, clipped, "dirt", top);
        // The result top*8-1 is block top-1 with 7 layers, one eighth under the plane, so that
        // layer stays waterlogged beneath the sources.
        helper.assertTrue(clipped == top * 8 - 1, "Shallow beds retain water within the partial layer at the original plane");
        assertWaterPlane(helper, p.atY(top - 1), top, 7);
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void shorelineRingRemainsDryAfterFluidTicks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos p = bed(helper);
        // Only the centre column will hold water, at Y+1 and Y+2, for a plane of Y+3; every other
        // field entry is MIN_VALUE.
        int top = p.getY() + 3;
        int[][] water = new int[5][5];
        for (int[] row : water) {
            Arrays.fill(row, Integer.MIN_VALUE);
        }
        water[2][2] = top;
        TerrainWater.ShoreField shores = new TerrainWater.ShoreField(water, 24);

        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Each column is cleared to stone at Y-3 and air up to Y+5 before it is shaped.
                BlockPos q = p.offset(dx, 0, dz);
                for (int dy = -3; dy <= 5; dy++) {
                    level.setBlock(q.above(dy), dy == -3 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                int ring = Math.max(Math.abs(dx), Math.abs(dz));
                // Outer ring: a 3-layer grass cap at Y-2 carrying a dandelion at Y-1, below the
                // water, so any escaping flow would show there.
                if (ring == 2) {
                    level.setBlock(q.below(2), VerdantLayers.LAYERS.get("grass").get().defaultBlockState()
                            .setValue(TerrainLayerBlock.LAYERS, 3), Block.UPDATE_CLIENTS);
                    level.setBlock(q.below(), Blocks.DANDELION.defaultBlockState(), Block.UPDATE_CLIENTS);
                } else if (dx == 0 && dz == 0) {
                    for (int dy = -2; dy <= 0; dy++) {
                        level.setBlock(q.above(dy), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    for (int dy = 1; dy <= 2; dy++) {
                        level.setBlock(q.above(dy), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                } else {
                    // Inner ring: grass blocks up to Y+2, whose top at (Y+3)*8 meets the plane.
                    // The target is asked to lower it to (Y-2)*8+3, but beside the centre water it
                    // must stay at (Y+3)*8, which grading leaves as a full dry cap at Y+2.
                    for (int dy = -2; dy <= 2; dy++) {
                        level.setBlock(q.above(dy), Blocks.GRASS_BLOCK.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                    int desired = shores.target(dx + 2, dz + 2, (p.getY() + 3) * 8,
                            (p.getY() - 2) * 8 + 3, Integer.MIN_VALUE);
                    TerrainSmoothing.gradeColumn(level.getChunkAt(q), q.above(2), desired, "grass", Integer.MIN_VALUE);
                    BlockState cap = level.getBlockState(q.above(2));
                    helper.assertTrue(cap.getValue(TerrainLayerBlock.LAYERS) == 8
                            && !cap.getValue(TerrainLayerBlock.WATERLOGGED),
                            "Original shoreline remains sealed without raising it");
                }
            }
        }
        // The centre bed is graded last, after every bank is in place, to Y*8+3, which is block Y
        // with 3 layers under the sources at Y+1 and Y+2.
        TerrainSmoothing.gradeColumn(level.getChunkAt(p), p, p.getY() * 8 + 3, "dirt", top);
        // Scheduled ticks on the bed and both water cells make vanilla fluid logic act on them.
        // The checks run 50 ticks later, inside the 120-tick timeout.
        for (int dy = 0; dy <= 2; dy++) {
            level.scheduleTick(p.above(dy), Fluids.WATER, 1);
        }
        helper.runAfterDelay(50, () -> {
            assertWaterPlane(helper, p, top, 3);
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) {
                        continue;
                    }
                    BlockPos q = p.offset(dx, 0, dz);
                    // dy from -2 to 3 covers the banks, the outer-ring grass and dandelion cells,
                    // and one cell above the plane.
                    for (int dy = -2; dy <= 3; dy++) {
                        helper.assertTrue(level.getFluidState(q.above(dy)).isEmpty(),
                                "Scheduled water ticks cannot leak onto or through dry banks: " + dx + "," + dz + "," + dy);
                    }
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == 2) {
                        // canSurvive confirms that the dandelion still has a support it can stand
                        // on.
                        helper.assertTrue(level.getBlockState(q.below()).is(Blocks.DANDELION)
                                        && level.getBlockState(q.below()).canSurvive(level, q.below()),
                                "Flowers beyond the bank remain on dry layers");
                    }
                }
            }
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void flowingWaterIsNotPromotedToSource(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos p = bed(helper);
        LevelChunk chunk = level.getChunkAt(p);
        // Dry column: dirt up to Y and air above. A level-4 flowing water cell then sits directly
        // on the bed.
        resetColumn(helper, p, 0);
        BlockState flowing = Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4);
        level.setBlock(p.above(), flowing, Block.UPDATE_CLIENTS);
        int top = TerrainWater.waterTop(chunk, p);
        helper.assertTrue(top == Integer.MIN_VALUE, "A flowing-water cell is not an original lake or river source plane");
        // (Y+1)*8 is block Y with all 8 layers, the height the dirt already had, graded with
        // MIN_VALUE as the original water.
        TerrainSmoothing.gradeColumn(chunk, p, (p.getY() + 1) * 8, "dirt", top);
        BlockState cap = level.getBlockState(p);
        helper.assertTrue(cap.getValue(TerrainLayerBlock.LAYERS) == 8 && !cap.getValue(TerrainLayerBlock.WATERLOGGED),
                "Protected flowing-water support becomes a dry full cap");
        helper.assertTrue(level.getFluidState(p).isEmpty(), "Coverage does not fabricate a water source inside its full cap");
        // Equality compares the whole state, so the LEVEL 4 value must also be unchanged.
        helper.assertTrue(level.getBlockState(p.above()).equals(flowing) && !level.getFluidState(p.above()).isSource(),
                "Grading preserves the pre-existing flow instead of upgrading it to a source");
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == Integer.MIN_VALUE, "Flow remains excluded after grading");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void waterTopStopsAtActualSourcePlane(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos p = bed(helper);
        LevelChunk chunk = level.getChunkAt(p);
        // Water at Y+1 and Y+2, so the expected plane is Y+3.
        resetColumn(helper, p, 2);
        // A tree standing in the column above the lake cannot define the water plane.
        level.setBlock(p.above(3), Blocks.OAK_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(p.above(6), Blocks.OAK_LEAVES.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == p.getY() + 3,
                "Tree trunks and canopy cannot raise the water plane");

        // Moving flow above a lake must not be promoted into part of its source plane.
        level.setBlock(p.above(3), Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 4), Block.UPDATE_CLIENTS);
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == p.getY() + 3,
                "Flow above a lake is not added to its source-water plane");

        // A disconnected higher source cannot flood a pit through intervening air.
        level.setBlock(p.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The column is now water at Y+1, air at Y+2 and a source at Y+3, so the scan must stop at
        // the gap and report Y+2.
        level.setBlock(p.above(3), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == p.getY() + 2,
                "Disconnected water above an air gap cannot flood a lower bed");

        // A flowing cell resting directly on the bed does not create a plane.
        level.setBlock(p.above(), Blocks.WATER.defaultBlockState()
                .setValue(LiquidBlock.LEVEL, 4), Block.UPDATE_CLIENTS);
        // With flow at Y+1 there is no source directly on the bed, so no plane exists even though
        // the source at Y+3 is still there.
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == Integer.MIN_VALUE,
                "First flowing cell does not create a source plane");
        level.setBlock(p.above(), Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(TerrainWater.waterTop(chunk, p) == Integer.MIN_VALUE,
                "Lava is not mistaken for water");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void shoreConstraintsAreSymmetricAcrossChunkOrigins(GameTestHelper helper) {
        // Place a single water cell around columns at both field edges and check that the bank
        // sees it equally from the mirrored position, and that the shore target stays consistent.
        for (int origin : new int[] { -32, -16, 0, 16, 32 }) {
            // Columns at local 0 and 15 sit at indices 1 and 16 of an 18-wide field, so dx of -1
            // or +1 reaches the outer indices 0 and 17.
            for (int local : new int[] { 0, 15 }) {
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        int x = origin + local;
                        int z = origin - local;
                        int[][] field = new int[18][18];
                        for (int[] row : field) {
                            Arrays.fill(row, Integer.MIN_VALUE);
                        }
                        int[][] mirrored = new int[18][18];
                        for (int[] row : mirrored) {
                            Arrays.fill(row, Integer.MIN_VALUE);
                        }
                        field[local + 1 + dx][8 + dz] = 72;
                        // The mirrored field maps each index i to 17-i. Column (local+1, 8)
                        // becomes (16-local, 9) and the offset (dx, dz) becomes (-dx, -dz), so
                        // both lookups must see the same water.
                        mirrored[16 - local - dx][9 - dz] = 72;

                        // bankWaterTop must return 72 whether the water is in the column itself or
                        // in any of its eight neighbours, diagonal corners included.
                        int bank = TerrainWater.bankWaterTop(field, local + 1, 8);
                        helper.assertTrue(bank == 72
                                        && TerrainWater.bankWaterTop(mirrored, 16 - local, 9) == bank,
                                "Water bank includes mirrored corners at world position " + x + "," + z);
                        // The target checks run only when the water is in a neighbour, not in the
                        // column itself.
                        if (dx != 0 || dz != 0) {
                            TerrainWater.ShoreField shores = new TerrainWater.ShoreField(field, 24);
                            // Asked to drop from 72*8 to 65*8+3, the bank is held at 72*8, level
                            // with the plane. Asked to rise from 75*8 to 95*8+3, it comes back as
                            // 72*8+1, one eighth above the plane.
                            int lowered = shores.target(local + 1, 8, 72 * 8, 65 * 8 + 3, Integer.MIN_VALUE);
                            helper.assertTrue(lowered == 72 * 8,
                                    "The shore keeps its original elevation");
                            helper.assertTrue(shores.target(local + 1, 8, 75 * 8, 95 * 8 + 3, Integer.MIN_VALUE) == 72 * 8 + 1,
                                    "The bank slopes down to the waterline instead of becoming an artificial wall");
                        }
                    }
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void waterSnapshotDoesNotFollowGradedTerrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos p = bed(helper);
        ChunkAccess chunk = level.getChunkAt(p);
        resetColumn(helper, p, 2);
        // primeHeightmaps recomputes the two worldgen heightmaps from the blocks just placed,
        // before the heights are captured.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(
                Heightmap.Types.WORLD_SURFACE_WG, Heightmap.Types.OCEAN_FLOOR_WG));

        // The snapshot holds 256 entries, one per column, indexed z*16+x with both taken mod 16.
        // With water at Y+1 and Y+2, this column's entry is Y+3.
        TerrainSmoothing.captureHeights(chunk);
        List<Integer> water = chunk.getData(VerdantLayers.ORIGINAL_WATER_HEIGHTS);
        int column = Math.floorMod(p.getZ(), 16) * 16 + Math.floorMod(p.getX(), 16);
        helper.assertTrue(water.size() == 256 && water.get(column) == p.getY() + 3,
                "Original water snapshot records the source plane separately from the solid bed");
        // Encoding the list to NBT and parsing it back must give an equal list, as a save and load
        // would.
        Codec<List<Integer>> codec = Codec.INT.listOf();
        Tag encoded = codec.encodeStart(NbtOps.INSTANCE, water).getOrThrow();
        helper.assertTrue(codec.parse(NbtOps.INSTANCE, encoded).getOrThrow().equals(water),
                "Original water plane survives the attachment's saving codec");

        // Lowering the bed to (Y-2)*8+3 leaves block Y-2 with 3 layers and sources from Y-1 to
        // Y+2, yet the stored snapshot must still equal the captured list.
        TerrainSmoothing.gradeColumn(chunk, p, (p.getY() - 2) * 8 + 3, "dirt", p.getY() + 3);
        assertWaterPlane(helper, p.below(2), p.getY() + 3, 3);
        helper.assertTrue(chunk.getData(VerdantLayers.ORIGINAL_WATER_HEIGHTS).equals(water),
                "Moving the bed cannot mutate the original shoreline snapshot");
        helper.succeed();
    }
}
