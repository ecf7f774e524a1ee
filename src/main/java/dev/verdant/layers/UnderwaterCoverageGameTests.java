/*
 * GameTests for how terrain coverage and grading treat submerged ground, where heights are counted
 * in eighths of a block (one per layer). Each test builds its own columns through the level,
 * starting from the height given by bed(). It then calls TerrainSmoothing, TerrainWater or
 * SlopeTerraces directly, asserts on the resulting block and fluid states, and calls succeed.
 * Coverage must turn full beds under aquatic plants into seven-layer waterlogged caps, and must
 * leave partial beds, structure-registered blocks and the water plane alone. Grading must keep
 * underwater targets off whole-block heights, and a terraced six-block escarpment must keep
 * continuous source water after fluid ticks.
 */
package dev.verdant.layers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under this namespace, and because template names are not prefixed with the class
 * name, "empty" is used as given.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class UnderwaterCoverageGameTests {
    /**
     * Keeps only the x and z of template offset (4,4,4) and moves y to 24 below the build limit.
     * That leaves room for columns reaching ten blocks below and nine above this bed.
     */
    private static BlockPos bed(GameTestHelper h) {
        return h.absolutePos(new BlockPos(4, 4, 4)).atY(h.getLevel().getMaxBuildHeight() - 24);
    }

    @GameTest(template = "empty")
    public static void decorationCoverageMakesPartialBedsBeneathAquaticPlants(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        // Index i picks one of four cells in a 2x2 grid spaced three blocks apart: i=0 at (0,0), 1
        // at (3,0), 2 at (0,3) and 3 at (3,3).
        String[] materials = { "dirt", "sand", "gravel", "clay" };
        for (int i = 0; i < materials.length; i++) {
            BlockPos q = p.offset((i % 2) * 3, 0, (i / 2) * 3);
            // Stone under each bed gives the column a solid base below the block being covered.
            level.setBlock(q.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(q, VerdantLayers.BASE_BLOCKS.get(materials[i]).defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int dy = 1; dy <= 4; dy++)
                level.setBlock(q.above(dy), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Water fills q+1 through q+4 and air caps it at q+5, so the water plane's top is q+5.
            level.setBlock(q.above(5), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            // Only clay gets a three-segment kelp stalk; the other materials get a single seagrass
            // block, testing both short and tall plants.
            boolean kelp = i == 3;
            if (kelp) {
                level.setBlock(q.above(), Blocks.KELP_PLANT.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(q.above(2), Blocks.KELP_PLANT.defaultBlockState(), Block.UPDATE_CLIENTS);
                level.setBlock(q.above(3), Blocks.KELP.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else {
                level.setBlock(q.above(), Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

            LevelChunk chunk = level.getChunkAt(q);
            // Returning true means the column was changed; the full base cube is expected to
            // become a layer block.
            h.assertTrue(TerrainSmoothing.finishCoverageColumn(chunk, q),
                    "Decoration exposes supported underwater terrain for layer coverage");
            BlockState cap = level.getBlockState(q);
            h.assertTrue(cap.is(VerdantLayers.LAYERS.get(materials[i]).get())
                            && cap.getValue(TerrainLayerBlock.LAYERS) == 7,
                    "Coverage replaces the full cube with visible fractional geometry: " + materials[i]);
            h.assertTrue(cap.getValue(TerrainLayerBlock.WATERLOGGED) && level.getFluidState(q).isSource(),
                    "The submerged partial cap retains its water source");
            // The plants replace the lower water blocks, but waterTop must still report the first
            // y above the column's water.
            h.assertTrue(TerrainWater.waterTop(chunk, q) == q.getY() + 5,
                    "Coverage leaves the actual water plane unchanged beneath vegetation");

            // Kelp segments are checked at q+1..q+3, seagrass only at q+1.
            for (int dy = 1; dy <= (kelp ? 3 : 1); dy++) {
                BlockState plant = level.getBlockState(q.above(dy));
                h.assertTrue(plant.canSurvive(level, q.above(dy)),
                        "The existing aquatic plant survives its newly partial support");
                // A seven-layer cap sits one eighth of a block below a full cube.
                h.assertTrue(Math.abs(plant.getOffset(level, q.above(dy)).y + 0.125D) < 0.0001D,
                        "Every aquatic plant segment is grounded at the partial bed surface");
            }
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void finalCoveragePreservesExistingPartialBedsAndDryStructures(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        for (int n = 1; n <= 7; n++) {
            // Lays the seven heights out three per row: n=1..3 at z 0, 4..6 at z 1, 7 at z 2.
            BlockPos q = p.offset((n - 1) % 3, 0, (n - 1) / 3);
            BlockState partial = VerdantLayers.LAYERS.get("sand").get().defaultBlockState()
                    .setValue(TerrainLayerBlock.LAYERS, n)
                    .setValue(TerrainLayerBlock.WATERLOGGED, true);
            level.setBlock(q, partial, Block.UPDATE_CLIENTS);
            level.setBlock(q.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            // False means no change; each preset height from one to seven layers must survive with
            // identical state.
            h.assertTrue(!TerrainSmoothing.finishCoverageColumn(level.getChunkAt(q), q),
                    "Already covered terrain is left at its selected layer height");
            h.assertTrue(level.getBlockState(q).equals(partial),
                    "Final coverage preserves all seven partial underwater heights");
        }

        BlockPos full = p.offset(4, 0, 1);
        level.setBlock(full, VerdantLayers.LAYERS.get("sand").get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, 8), Block.UPDATE_CLIENTS);
        // No water block is placed here; the seagrass above is the only aquatic neighbour, yet the
        // cap is expected to end up as a seven-layer source.
        level.setBlock(full.above(), Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertTrue(TerrainSmoothing.finishCoverageColumn(level.getChunkAt(full), full),
                "An old full-height layer beneath an aquatic plant also receives fractional coverage");
        h.assertTrue(level.getBlockState(full).getValue(TerrainLayerBlock.LAYERS) == 7
                        && level.getFluidState(full).isSource(),
                "Final coverage repairs a full wet layer rather than preserving full-cube geometry");

        BlockPos structure = p.offset(5, 0, 0);
        level.setBlock(structure, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(structure.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Registering the cobblestone's packed position in the chunk's structure-terrain data
        // marks it as structure ground, which coverage must refuse to cut.
        level.getChunkAt(structure).setData(VerdantLayers.STRUCTURE_TERRAIN,
                List.of(structure.asLong()));
        h.assertTrue(!TerrainSmoothing.finishCoverageColumn(level.getChunkAt(structure), structure)
                        && level.getBlockState(structure).is(Blocks.COBBLESTONE),
                "Solid structure foundations remain intact beneath water");

        BlockPos dry = p.offset(5, 0, 3);
        level.setBlock(dry, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(dry.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // With air above, dirt becomes a full eight-layer block with no fluid, so the wet rule is
        // chosen only by surroundings.
        h.assertTrue(TerrainSmoothing.finishCoverageColumn(level.getChunkAt(dry), dry),
                "Fresh dry ground still receives coverage");
        h.assertTrue(level.getBlockState(dry).getValue(TerrainLayerBlock.LAYERS) == 8
                        && level.getFluidState(dry).isEmpty(),
                "The underwater coverage rule cannot generate water on dry ground");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void integerWetTargetsRemainPartialWithinTheirDisplacementBudget(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        // Height of the top face of block p in eighths, so a bed whose top is at y=p+1 gives
        // (p+1)*8.
        int original = (p.getY() + 1) * 8;
        // Budget in whole blocks; the assert below scales it by 8, allowing a change of up to 16
        // eighths either way.
        int maxChange = 2;
        // Water spans p+1..p+5, so the exclusive water top is p+6.
        int top = p.getY() + 6;
        for (int move = -2; move <= 2; move++) {
            // The column is rebuilt each pass because gradeColumn changed it in the previous
            // iteration.
            for (int dy = -5; dy <= 7; dy++) {
                level.setBlock(p.above(dy), dy <= 0 ? Blocks.DIRT.defaultBlockState()
                        : dy < 6 ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
            // Asks for targets exactly 0, 1 or 2 whole blocks from the original, the integer cases
            // that must be nudged to a fractional height.
            int target = TerrainSmoothing.fractionalWetTarget(original + move * 8, original, maxChange);
            h.assertTrue(Math.floorMod(target, 8) != 0,
                    "An integer underwater target cannot become a full cube: " + move);
            h.assertTrue(target >= original - maxChange * 8 && target <= original + maxChange * 8,
                    "The fractional adjustment respects the configured cut/fill budget");

            TerrainSmoothing.gradeColumn(level.getChunkAt(p), p, target, "dirt", top);
            // floorDiv(target-1,8) finds the block whose top face is at or above target: target 8k
            // maps to block k-1, and 8k+3 maps to block k.
            BlockPos newBed = p.atY(Math.floorDiv(target - 1, 8));
            BlockState cap = level.getBlockState(newBed);
            h.assertTrue(cap.getValue(TerrainLayerBlock.LAYERS) < 8 && level.getFluidState(newBed).isSource(),
                    "Every generated flat or integer-stepped bed has waterlogged partial geometry");
            h.assertTrue(TerrainWater.waterTop(level.getChunkAt(newBed), newBed) == top,
                    "Fractionalizing the integer cap does not move the water plane");
        }
        // Targets already inside block p (original-8+1 .. original-1) are fractional and must come
        // back unchanged.
        for (int n = 1; n <= 7; n++) {
            h.assertTrue(TerrainSmoothing.fractionalWetTarget(original - 8 + n, original, maxChange)
                            == original - 8 + n,
                    "Existing fractional grades retain their exact eighth height");
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void broadUnderwaterTerracesReplaceLargeStepsAndKeepContinuousWater(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        int top = p.getY() + 8;
        // The grid is 112 wide and the step sits at x=56, so sampling center-4..center+4 stays
        // well inside the field.
        int center = 56;
        int width = 112;
        int[][] heights = new int[width][width];
        boolean[][] included = new boolean[width][width];
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < width; z++) {
                // Every cell is included; cells below x=56 have their top at p+1, and the rest sit
                // six blocks (48 eighths) lower.
                heights[x][z] = (p.getY() + 1 - (x < center ? 0 : 6)) * 8;
                included[x][z] = true;
            }
        }
        SlopeTerraces.Field field = new SlopeTerraces.Field(heights, included);
        int[] targets = new int[9];
        int previous = 0;
        int maxStep = 0;
        for (int dx = -4; dx <= 4; dx++) {
            int original = (p.getY() + 1 - (dx < 0 ? 0 : 6)) * 8;
            int target = field.target(center + dx, center, 48, 3);
            // A 32-block budget is large enough that only the fractional nudge, not the budget,
            // shapes these targets.
            targets[dx + 4] = TerrainSmoothing.fractionalWetTarget(target, original, 32);
            // The first sample has no predecessor, so steps are measured only between neighbouring
            // targets from dx=-3 on.
            if (dx > -4) maxStep = Math.max(maxStep, Math.abs(targets[dx + 4] - previous));
            previous = targets[dx + 4];
        }
        // Six eighths is three quarters of a block, so the 48-eighth drop must be spread over
        // several columns.
        h.assertTrue(maxStep <= 6, "A six-block underwater escarpment becomes fractional terraces of at most three quarters of a block");

        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                // The outer ring (|dx|=5 or |dz|=3) is a dirt bank up to top-1 that walls in the
                // basin's water.
                boolean bank = Math.abs(dx) == 5 || Math.abs(dz) == 3;
                // oldY is the pre-grading top dirt block, matching the heights table: (oldY+1)*8
                // equals the field height.
                int oldY = p.getY() - (dx < 0 ? 0 : 6);
                for (int y = p.getY() - 10; y <= top + 1; y++) {
                    BlockPos q = p.offset(dx, 0, dz).atY(y);
                    // Inside the ring: dirt up to oldY, water from oldY+1 to top-1, air at top and
                    // top+1.
                    level.setBlock(q, y < top && (bank || y <= oldY) ? Blocks.DIRT.defaultBlockState()
                            : y < top ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(),
                            Block.UPDATE_CLIENTS);
                }
            }
        }
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos oldBed = p.offset(dx, dx < 0 ? 0 : -6, dz);
                TerrainSmoothing.gradeColumn(level.getChunkAt(oldBed), oldBed, targets[dx + 4], "dirt", top);
                BlockPos cap = oldBed.atY(Math.floorDiv(targets[dx + 4] - 1, 8));
                // Fluid ticks at the new cap and at the top water block make the fluid engine act
                // on the graded column during the 50-tick wait.
                level.scheduleTick(cap, Fluids.WATER, 1);
                level.scheduleTick(cap.atY(top - 1), Fluids.WATER, 1);
            }
        }
        // Fifty ticks fit inside the 120-tick timeout and give the scheduled fluid updates time to
        // settle before checking.
        h.runAfterDelay(50, () -> {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos cap = p.offset(dx, 0, dz).atY(Math.floorDiv(targets[dx + 4] - 1, 8));
                    BlockState state = level.getBlockState(cap);
                    h.assertTrue(state.getBlock() instanceof TerrainLayerBlock
                            && state.getValue(TerrainLayerBlock.LAYERS) < 8
                            && level.getFluidState(cap).isSource(),
                            "Every graded underwater column keeps a partial waterlogged bed after fluid updates");
                    // Every block between the cap and the water plane must be a source, so grading
                    // leaves no flowing or empty gaps.
                    for (int y = cap.getY() + 1; y < top; y++) {
                        h.assertTrue(level.getFluidState(cap.atY(y)).isSource(),
                                "Source water continuously fills the graded basin from its layers to its unchanged surface");
                    }
                    // The first block at top must stay fluid-free, and waterTop must still equal
                    // the original plane.
                    h.assertTrue(level.getFluidState(cap.atY(top)).isEmpty()
                                    && TerrainWater.waterTop(level.getChunkAt(cap), cap) == top,
                            "Water updates cannot add a floating film above the basin's original surface");
                }
            }
            // Checking only the ring at top-1 shows the water stayed inside the banks rather than
            // spreading into them.
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -3; dz <= 3; dz++) {
                    if (Math.abs(dx) == 5 || Math.abs(dz) == 3)
                        h.assertTrue(level.getFluidState(p.offset(dx, 0, dz).atY(top - 1)).isEmpty(),
                                "The surrounding banks remain dry after broad bed reshaping");
                }
            }
            h.succeed();
        });
    }
}
