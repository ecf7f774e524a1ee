/*
 * Checks shoreline blending with NeoForge game tests, mostly as pure arithmetic on
 * TerrainWater.ShoreField and partly by placing real blocks. Each test builds an int grid indexed
 * [x][z] in which a cell holds its water plane height in blocks, or Integer.MIN_VALUE for no
 * water, and wraps it in a fresh ShoreField. It then compares distance(x, z) and target(x, z,
 * original, desired, waterTop) against expected values; heights passed to target are in eighths of
 * a block, and a waterTop of Integer.MIN_VALUE marks a dry column. Some tests also grade a block
 * column high in the sky with TerrainSmoothing.gradeColumn and inspect the resulting
 * TerrainLayerBlock layers, waterlogging and TerrainWater.waterTop. No state is shared between
 * tests, and every passing path ends in h.succeed().
 */
package dev.verdant.layers;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Cross-chunk shoreline blending tests for {@link TerrainWater.ShoreField}.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class ShoreGameTests {
    /**
     * Blend radius handed to every ShoreField here; the dry-side test expects ordinary grading to
     * return exactly at this distance from the dry shore edge.
     */
    private static final int BLEND = 24;

    /** A straight lake that exactly fills x=0..40 at water level 70. */
    private static int[][] straightShore() { return straightShore(70); }

    /**
     * Rows x = 0..40 carry the water plane `top` and every later row is dry, so the wet edge is x
     * = 40 and the first dry column is x = 41 on every z.
     */
    private static int[][] straightShore(int top) {
        int[][] water = new int[100][100];
        for (int x = 0; x < water.length; x++) Arrays.fill(water[x], x <= 40 ? top : Integer.MIN_VALUE);
        return water;
    }

    /**
     * Keeps the test helper's x and z but moves the column to 24 blocks under the build limit, so
     * blocks written from dy = -5 up to dy = +8 stay inside the world and clear of generated
     * terrain.
     */
    private static BlockPos bed(GameTestHelper h) {
        return h.absolutePos(new BlockPos(4, 4, 4))
                .atY(h.getLevel().getMaxBuildHeight() - 24);
    }

    @GameTest(template = "empty")
    public static void shorelineCutsHighBanksTowardWaterWithoutBuildingRims(GameTestHelper h) {
        // With a plane at 70, a height of 560 (70 * 8) is the water surface, and 561 is one
        // eighth-layer above it.
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(straightShore(), BLEND);
        // Distance is zero on both the last wet column (x = 40) and the first dry column (x = 41),
        // so both sides of the shoreline act as anchors.
        h.assertTrue(shore.distance(40, 50) == 0 && shore.distance(41, 50) == 0,
                "Both sides of the original shoreline have a bank or shoal anchor");

        // Original heights below, just above and far above the 561 foot, each paired with a
        // desired height that is far lower or far higher. The result must not depend on `desired`:
        // 560 stays at 560, while 571 and 720 are both cut to 561.
        for (int original : new int[] { 560, 571, 720 }) {
            for (int desired : new int[] { 360, 960 }) {
                // The integer waterline is 70 blocks; the first dry column meets it at the lowest
                // exposed face rather than preserving the former bank shelf as an artificial cliff.
                h.assertTrue(shore.target(41, 50, original, desired, Integer.MIN_VALUE)
                                == Math.min(original, 561),
                        "The bank foot meets the waterline without raising low banks or retaining an artificial high cliff");
            }
        }
        // The wet edge uses a shallow partial shoal instead of the independent graded bed's original shelf.
        h.assertTrue(shore.target(40, 50, 536, 760, 70) == 556,
                "The wet edge meets the waterline with a shallow partial shoal instead of retaining the original bed ledge");
        // Original 552 is 69 * 8 and 536 is 67 * 8, yet both give 556, which is 69 blocks plus
        // four layers, leaving four eighths of water under the 560 plane.
        h.assertTrue(shore.target(40, 50, 552, 760, 70) == 556,
                "A shallow wet margin leaves half a block of water inside its partial layer");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void dryShoreBlendReturnsToNormalGradingGradually(GameTestHelper h) {
        // Original 600 is 75 blocks; up (728, 91 blocks) and down (472, 59 blocks) are desired
        // heights on opposite sides of it.
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(straightShore(), BLEND);
        int original = 600;
        int up = 728;
        int down = 472;
        int previousUp = 561;   // the blended bank foot inherits the lowest face of the 70-block waterline
        int previousDown = 561;
        // The samples are 6, 12, 18 and 24 columns past the dry edge at x = 41. Each sample must
        // move strictly further from 561 toward its desired height without passing it, and the
        // last must equal it.
        for (int distance : new int[] { 6, 12, 18, 24 }) {
            int x = 41 + distance;
            h.assertTrue(shore.distance(x, 50) == distance,
                    "Distance is measured from the dry edge of the shoreline");

            int raised = shore.target(x, 50, original, up, Integer.MIN_VALUE);
            int lowered = shore.target(x, 50, original, down, Integer.MIN_VALUE);
            h.assertTrue(raised > previousUp && raised <= up,
                    "Filling increases gradually inland instead of making a one-column wall");
            h.assertTrue(lowered < previousDown && lowered >= down,
                    "Cutting increases gradually inland instead of carving a trench against the water");
            previousUp = raised;
            previousDown = lowered;
        }
        h.assertTrue(previousUp == up && previousDown == down,
                "Normal terrain shaping resumes at 24 blocks from shore");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void wetTargetsLeaveSpaceInsideTheActualWaterPlane(GameTestHelper h) {
        // Original bed 536 (67 blocks) lies under a plane at 560, while desired 800 lies far above
        // it; a raise has to be capped below the water surface.
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(straightShore(), BLEND);
        int original = 536;
        int desired = 800;
        // Walks from the wet edge x = 40 to x = 16, the full blend radius into the lake.
        for (int distance = 0; distance <= BLEND; distance++) {
            int target = shore.target(40 - distance, 50, original, desired, 70);
            h.assertTrue(target < 560,
                    "A raised bed cannot cover or rise through the original water surface");
            h.assertTrue(target >= original,
                    "The shoreline blend cannot manufacture a deeper trench while raising the bed");
        }

        // 559 is 69 blocks plus seven layers, one eighth below the 560 plane, which is the highest
        // cap the raised bed is allowed here.
        h.assertTrue(shore.target(16, 50, original, desired, 70) == 559,
                "Away from the shore, water can retain a shallow waterlogged seven-layer cap without reserving a whole empty water block");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void shoreGradeMakesADryBankFootAndAShallowWetMargin(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        // The plane sits two blocks above the bed position: dirt at p, water at p + 1, surface at
        // the top of that block.
        int top = p.getY() + 2;
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(straightShore(top), BLEND);

        // Clears a 4 x 3 footprint to dirt below p and air from p up to p + 8, so the grading
        // starts from a known column.
        for (int dx = -1; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++)
            for (int dy = -3; dy <= 8; dy++)
                level.setBlock(p.offset(dx, dy, dz),
                        dy < 0 ? Blocks.DIRT.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

        // High dry bank immediately behind the original shoreline.
        BlockPos oldBank = p.offset(1, 5, 0);
        // A six-block dirt pillar at dx = 1 stands for the high bank that the wet column at dx = 0
        // meets; its top block is oldBank at p + 5.
        for (int dy = 0; dy <= 5; dy++)
            level.setBlock(p.offset(1, dy, 0), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(p, Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(p.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);

        // Original and desired are both the top of the pillar, (p.y + 6) * 8. As in the first
        // test, the first dry column should come out at top * 8 + 1, one layer standing on block
        // top.
        int dry = shore.target(41, 50, (oldBank.getY() + 1) * 8, (oldBank.getY() + 1) * 8,
                Integer.MIN_VALUE);
        // Grading the pillar column with a dry waterTop should cut it down to that one-layer foot.
        TerrainSmoothing.gradeColumn(level.getChunkAt(oldBank), oldBank, dry, "dirt", Integer.MIN_VALUE);
        BlockPos bank = p.offset(1, 2, 0);
        // bank is at y = top, just above the water surface; the full dirt block under it sits
        // beside the water source at p + 1.
        h.assertTrue(level.getBlockState(bank).getValue(TerrainLayerBlock.LAYERS) == 1
                        && level.getFluidState(bank).isEmpty(),
                "The graded dry bank has a one-eighth foot just above the waterline");
        h.assertTrue(level.getBlockState(bank.below()).is(Blocks.DIRT),
                "A full solid block seals the bank beside the source cell");

        // Original is the top of the dirt at p, (p.y + 1) * 8, and the wet anchor should give (top
        // - 1) * 8 + 4, so the cell p + 1 becomes a four-layer bed.
        int wet = shore.target(40, 50, (p.getY() + 1) * 8, (p.getY() + 1) * 8, top);
        // Passing `top` marks the column as submerged, so the partial layer placed at p + 1 is
        // expected to be waterlogged.
        TerrainSmoothing.gradeColumn(level.getChunkAt(p), p, wet, "dirt", top);
        BlockPos margin = p.above();
        h.assertTrue(level.getBlockState(margin).getValue(TerrainLayerBlock.LAYERS) == 4
                        && level.getFluidState(margin).isSource(),
                "The shallow bank margin has a waterlogged half-height bed");
        // waterTop must still report `top`, so the water plane is read from the source inside the
        // partial block and not from a block above it.
        h.assertTrue(level.getBlockState(margin.above()).isAir()
                        && TerrainWater.waterTop(level.getChunkAt(margin), margin) == top,
                "The water stays at its original plane with space only inside the shallow partial layer");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void neighboringLakeLevelsBlendWithoutAMidpointWall(GameTestHelper h) {
        // The low lake (plane 70) covers x <= 40 and the high lake (plane 74) covers x >= 61,
        // leaving 20 dry columns, x = 41..60, between them.
        int[][] water = new int[128][100];
        for (int x = 0; x < water.length; x++)
            Arrays.fill(water[x], x <= 40 ? 70 : x >= 61 ? 74 : Integer.MIN_VALUE);
        // A quarter turn: cell (x, z) moves to (99 - z, x), so column (x, 50) of the original grid
        // is column (49, x) of the rotated one.
        int[][] rotated = new int[100][128];
        for (int x = 0; x < water.length; x++)
            for (int z = 0; z < water[0].length; z++)
                rotated[water[0].length - 1 - z][x] = water[x][z];

        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(water, BLEND);
        TerrainWater.ShoreField turned = new TerrainWater.ShoreField(rotated, BLEND);
        // Original and desired are both 640 (80 blocks), above both lakes, so every result comes
        // from shore blending. The dry strip should run from 561 (70 * 8 + 1) at x = 41 to 593 (74
        // * 8 + 1) at x = 60, changing by at most 8 per column.
        int previous = shore.target(41, 50, 640, 640, Integer.MIN_VALUE);
        h.assertTrue(previous == 561,
                "The low lake's dry bank foot follows its own waterline");
        for (int x = 42; x <= 60; x++) {
            int target = shore.target(x, 50, 640, 640, Integer.MIN_VALUE);
            h.assertTrue(target == turned.target(49, x, 640, 640, Integer.MIN_VALUE),
                    "Multiple water levels blend the same way after rotating the lakes");
            h.assertTrue(Math.abs(target - previous) <= 8,
                    "Switching between nearby lake levels cannot make a greater-than-one-block artificial step: " + x);
            h.assertTrue(target <= 640,
                    "Blending neighboring shores never raises land above its original terrain target");
            previous = target;
        }
        h.assertTrue(previous == 593,
                "The high lake's dry bank foot follows its own waterline");
        h.succeed();
    }

    /**
     * Builds a square grid for one 16-wide chunk plus `padding` cells on each side, where index x
     * is world x = origin - padding + x. Lakes fill the single world rows x = -24 (plane 64) and x
     * = 32 (plane 80), the same for every z.
     */
    private static int[][] competingLakeHalo(int origin, int padding) {
        int width = 16 + 2 * padding;
        int[][] water = new int[width][width];
        for (int x = 0; x < width; x++) {
            int worldX = origin - padding + x;
            Arrays.fill(water[x], worldX == -24 ? 64 : worldX == 32 ? 80 : Integer.MIN_VALUE);
        }
        return water;
    }

    @GameTest(template = "empty")
    public static void minimumHaloPreservesCompetingWaterLabelsAcrossChunkEdges(GameTestHelper h) {
        // With padding 37, a chunk at origin 0 and its neighbour at origin -16 are compared
        // against a reference whose padding is 80.
        int padding = 37;
        TerrainWater.ShoreField first = new TerrainWater.ShoreField(competingLakeHalo(0, padding), BLEND);
        TerrainWater.ShoreField adjacent = new TerrainWater.ShoreField(competingLakeHalo(-16, padding), BLEND);
        TerrainWater.ShoreField reference = new TerrainWater.ShoreField(competingLakeHalo(0, 80), BLEND);

        for (int worldX : new int[] { 0, 15 }) {
            // World x w is index w + padding in the first field, index w + 16 + padding in the
            // adjacent field (origin -16) and index w + 80 in the reference. The z index can be
            // any row, because the grids are uniform along z.
            int a = worldX + padding;
            int b = worldX + 16 + padding;
            int r = worldX + 80;
            h.assertTrue(first.distance(a, padding) == reference.distance(r, 80),
                    "The minimum halo keeps the shoreline distance at the global coordinate");
            h.assertTrue(adjacent.distance(b, padding) == reference.distance(r, 80),
                    "The adjacent chunk sees the same global shoreline distance");

            // Original 768 (96 blocks) with desired 640 (80 blocks), a dry cut between the two
            // competing planes.
            int expected = reference.target(r, 80, 768, 640, Integer.MIN_VALUE);
            h.assertTrue(first.target(a, padding, 768, 640, Integer.MIN_VALUE) == expected,
                    "The minimum halo matches a larger reference when two water planes compete");
            h.assertTrue(adjacent.target(b, padding, 768, 640, Integer.MIN_VALUE) == expected,
                    "Changing the chunk origin cannot remove a competing lake from the bank smoothing window");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void highLakeBankDoesNotDropImmediatelyTowardANearbyLowLake(GameTestHelper h) {
        // A low lake at plane 64 covers x <= 40 and a high lake at plane 80 covers x >= 53,
        // leaving a 12-column dry gap.
        int[][] water = new int[100][100];
        for (int x = 0; x < water.length; x++)
            Arrays.fill(water[x], x <= 40 ? 64 : x >= 53 ? 80 : Integer.MIN_VALUE);
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(water, BLEND);

        // x = 52 is the dry edge of the high lake, so the expected 641 is 80 * 8 + 1.
        int previous = shore.target(52, 50, 768, 768, Integer.MIN_VALUE);
        h.assertTrue(previous == 641,
                "The high lake's shore follows its own plane even with a much lower lake nearby");

        // Moving toward the low lake, each of the next two columns may drop by at most 16 eighths,
        // two blocks.
        for (int x : new int[] { 51, 50 }) {
            int target = shore.target(x, 50, 768, 768, Integer.MIN_VALUE);
            h.assertTrue(Math.abs(target - previous) <= 16,
                    "The first two columns behind the high bank cannot collapse by more than two blocks as neighboring lake planes blend");
            previous = target;
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void underwaterGradingIgnoresMountainsAndSeparateWaterBodies(GameTestHelper h) {
        // A 15 x 15 sample: the lake is x <= 7, z >= 3 with its bed at 67 blocks under plane 70,
        // rows z < 3 are a separate body at plane 100, and the rest is dry land at the mountain
        // height. The centre column (7, 7) sits on the lake's edge.
        int width = 15;
        int original = 536;
        double[][] heights = new double[width][width];
        int[][] water = new int[width][width];

        for (int mountain : new int[] { 128, 256, 384 }) {
            for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) {
                boolean lake = x <= 7 && z >= 3;
                heights[x][z] = lake ? 67.0 : mountain;
                water[x][z] = lake ? 70 : (z < 3 ? 100 : Integer.MIN_VALUE);
            }
            // The fourth argument is 6 in every call. original 536 equals the lake bed (67 * 8),
            // so a flat bed is expected to come back unchanged for each mountain height.
            h.assertTrue(TerrainSmoothing.submergedTarget(7, 7, original, 6, 70, heights, water)
                            == original,
                    "An adjacent mountain or higher disconnected lake cannot fill a flat riverbed");
        }

        // Lowers a 4 x 7 patch inside the same lake, around the sample column, to 60 blocks. The
        // result must fall below 520 (two blocks under 536) but not below 480 (60 * 8).
        for (int x = 4; x <= 7; x++) for (int z = 4; z <= 10; z++) heights[x][z] = 60.0;
        int cut = TerrainSmoothing.submergedTarget(7, 7, original, 6, 70, heights, water);
        h.assertTrue(cut < original - 16 && cut >= 480,
                "Variation inside the same water body smooths beyond the old two-block cutoff while staying within the sampled bed heights");

        // Raises the same patch to 69 blocks, so the result must rise above 536 but not above 552
        // (69 * 8).
        for (int x = 4; x <= 7; x++) for (int z = 4; z <= 10; z++) heights[x][z] = 69;
        int fill = TerrainSmoothing.submergedTarget(7, 7, original, 6, 70, heights, water);
        h.assertTrue(fill > original && fill <= 552,
                "Variation inside the same water body can also fill a low spot without importing the mountain height");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void wideWetShoreBlendMakesAGentleShoalInsteadOfOriginalBlockSteps(GameTestHelper h) {
        int width = 160;
        int[][] water = new int[width][100];
        for (int x = 0; x < width; x++) Arrays.fill(water[x], x <= 100 ? 80 : Integer.MIN_VALUE);
        // The third argument, 48, matches the 48 wet columns walked below; the lake plane is 80
        // (surface 640) over x <= 100.
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(water, BLEND, 48);

        // At the wet edge, an original bed at 480 (60 blocks) still yields 636, 79 blocks plus
        // four layers, four eighths under the surface.
        int previous = shore.target(100, 50, 480, 480, 80);
        // The basin is twenty blocks below the lake's water plane.
        h.assertTrue(previous == 636,
                "The shallow waterlogged edge meets the shore even when the original bed is twenty blocks lower");
        // Each step inland may fall by at most 6 eighths, even though the original bed alternates
        // between 480 and 528. Starting from 636, the walk must end at 479 after 48 columns.
        for (int distance = 1; distance <= 48; distance++) {
            // Alternate the original bed between 60 and 66 blocks.
            int original = (distance % 2 == 0 ? 60 : 66) * 8;
            int target = shore.target(100 - distance, 50, original, 480, 80);
            h.assertTrue(target <= previous && previous - target <= 6,
                    "The broad underwater shoal descends in at most three-quarter-block steps: " + distance);
            h.assertTrue(target < 640, "The sloping bed never breaks through the actual water plane");
            previous = target;
        }
        h.assertTrue(previous == 479,
                "The wet blend reaches the independent graded bed at its full radius");
        // A bed of 240 and a bed of 624 at the same edge column give the same anchor.
        h.assertTrue(shore.target(100, 50, 240, 480, 80) == shore.target(100, 50, 624, 480, 80),
                "Original bed cliffs cannot change the new shallow shoreline anchor");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void carvedWaterMismatchesKeepTheActualBedInsteadOfFloodingLand(GameTestHelper h) {
        // In the snapshot, x = 65 is dry and x = 16 is wet; each call below passes the opposite
        // waterTop.
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(straightShore(), BLEND);

        // The original snapshot was dry at x == 65; water carved there later keeps the actual
        // terrain's own shallow waterlogged bed.
        h.assertTrue(shore.target(65, 50, 536, 960, 70) == 535,
                "Water opened after the original snapshot keeps its actual bed and a partial waterlogged cap");
        // The reverse mismatch is a former water column that is now dry; it is never cut down
        // into a flooded depression.
        h.assertTrue(shore.target(16, 50, 576, 320, Integer.MIN_VALUE) == 576,
                "A now-dry former water column cannot be cut down to fabricate a new flooded depression");
        h.succeed();
    }

    /**
     * Compares three 96 x 96 grids that share a diagonal shore, wet where (x - a) + (z - 40) < 25.
     * first uses a = 40, second uses a = 24 to mimic a halo whose origin is 16 further along x,
     * and rotated is first turned by a quarter.
     */
    @GameTest(template = "empty")
    public static void shoreResultsAgreeAcrossRotationsAndOverlappingChunkHalos(GameTestHelper h) {
        int width = 96;
        int[][] first = new int[width][width];
        int[][] second = new int[width][width];
        int[][] rotated = new int[width][width];
        for (int x = 0; x < width; x++) for (int z = 0; z < width; z++) {
            first[x][z] = x - 40 + z - 40 < 25 ? 74 : Integer.MIN_VALUE;
            second[x][z] = x - 24 + z - 40 < 25 ? 74 : Integer.MIN_VALUE;
            rotated[width - 1 - z][x] = first[x][z];
        }
        TerrainWater.ShoreField a = new TerrainWater.ShoreField(first, BLEND);
        TerrainWater.ShoreField b = new TerrainWater.ShoreField(second, BLEND);
        TerrainWater.ShoreField r = new TerrainWater.ShoreField(rotated, BLEND);

        // Local (x, z) in the 32 x 32 window maps to (x + 40, z + 40) in first, (x + 24, z + 40)
        // in second and (95 - (z + 40), x + 40) in rotated, so all three name the same point of
        // the shore.
        for (int x = 0; x < 32; x++) for (int z = 0; z < 32; z++) {
            int ax = x + 40;
            int az = z + 40;
            int bx = x + 24;
            int rx = width - 1 - az;
            int rz = ax;
            // Recomputes wetness from local coordinates. Dry columns start at 608 (76 blocks) and
            // wet ones at 576 (72 blocks), while desired 643 sits just above the 592 surface of
            // plane 74.
            int water = x + z < 25 ? 74 : Integer.MIN_VALUE;
            int original = (water == Integer.MIN_VALUE ? 76 : 72) * 8;
            int desired = 643;
            h.assertTrue(a.distance(ax, az) == b.distance(bx, az),
                    "The same world coordinate has the same shoreline distance in neighboring chunk halos");
            h.assertTrue(a.distance(ax, az) == r.distance(rx, rz),
                    "Diagonal shoreline distances have no preferred axis");

            int target = a.target(ax, az, original, desired, water);
            h.assertTrue(target == b.target(bx, az, original, desired, water),
                    "Shoreline grades join across the chunk border without a ledge");
            h.assertTrue(target == r.target(rx, rz, original, desired, water),
                    "Rotating the lake cannot change the bank or bed grade");
        }
        h.succeed();
    }

    /**
     * The 120-tick timeout leaves room for the 50-tick wait below.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void shallowWaterloggedBedsRetainWaterWithoutSourcesAboveThem(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        // Fills a 5 x 5 area with dirt below p and air from p up, except that the outer ring at p
        // stays dirt as a dry bank around the nine bed cells.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
            for (int dy = -3; dy <= 3; dy++) {
                BlockPos q = p.offset(dx, dy, dz);
                boolean bank = Math.max(Math.abs(dx), Math.abs(dz)) == 2;
                level.setBlock(q, dy >= 0 && !(dy == 0 && bank)
                        ? Blocks.AIR.defaultBlockState()
                        : Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
            }

        // Waterlogged partial beds of one to seven layers, with only air above them.
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            BlockPos q = p.offset(dx, 0, dz);
            // Maps the nine cells, indexed 0..8, to layers 1..7, then 1 and 2, so every count from
            // one to seven appears; for example dx = 1, dz = -1 gives index 6 and seven layers.
            int layers = Math.floorMod((dx + 1) * 3 + dz + 1, 7) + 1;
            level.setBlock(q, VerdantLayers.LAYERS.get("dirt").get()
                            .defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers)
                            .setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);
            LevelChunk chunk = level.getChunkAt(q);
            int top = TerrainWater.waterTop(chunk, q);
            h.assertTrue(top == q.getY() + 1,
                    "A source inside the partial bed itself is an existing water plane even with air above");
            // The target q.y * 8 + layers equals the bed's current height, so grading should keep
            // the same layer count and waterlogging.
            TerrainSmoothing.gradeColumn(chunk, q, q.getY() * 8 + layers, "dirt", top);
            h.assertTrue(level.getBlockState(q).getValue(TerrainLayerBlock.LAYERS) == layers,
                    "Grading retains the shallow bed's requested fractional height");
            h.assertTrue(level.getFluidState(q).isSource(),
                    "Grading waterlogs every submerged partial layer, including a seven-layer bed");
            h.assertTrue(level.getBlockState(q.above()).isAir(),
                    "Shallow water does not require an extra source block above the bed");
            // Simulate a physics update after the direct block mutation.
            level.scheduleTick(q, Fluids.WATER, 1);
        }

        // Runs the checks after 50 ticks, once the scheduled fluid ticks have had time to run.
        h.runAfterDelay(50, () -> {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                BlockPos q = p.offset(dx, 0, dz);
                h.assertTrue(level.getFluidState(q).isSource(),
                        "Scheduled fluid updates retain the shallow waterlogged source");
                h.assertTrue(TerrainWater.waterTop(level.getChunkAt(q), q) == q.getY() + 1,
                        "The shallow surface remains at the same plane after water ticks");
                for (int dy = 1; dy <= 3; dy++)
                    h.assertTrue(level.getFluidState(q.above(dy)).isEmpty(),
                            "Water does not form a floating film or pile up above the original plane");
            }
            // Only the outer ring cells at p's level, Chebyshev distance 2, are checked for
            // staying dry.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (Math.max(Math.abs(dx), Math.abs(dz)) == 2)
                    h.assertTrue(level.getFluidState(p.offset(dx, 0, dz)).isEmpty(),
                            "The original solid shore remains dry after scheduled updates");
            h.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void normalDryInlandGradingDoesNotCreateWater(GameTestHelper h) {
        // Every cell is Integer.MIN_VALUE, so this field has no water anywhere.
        int[][] water = new int[64][64];
        for (int[] row : water) Arrays.fill(row, Integer.MIN_VALUE);
        TerrainWater.ShoreField shore = new TerrainWater.ShoreField(water, BLEND);
        ServerLevel level = h.getLevel();
        BlockPos p = bed(h);
        // Three layers standing on block p.y - 1, below the original dirt top at (p.y + 1) * 8, so
        // grading has to lower the column.
        int desired = (p.getY() - 1) * 8 + 3;
        for (int dy = -5; dy <= 4; dy++)
            level.setBlock(p.above(dy), dy <= 0 ? Blocks.DIRT.defaultBlockState()
                    : Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

        // Far from any shore, target must pass the desired height through unchanged.
        h.assertTrue(shore.target(32, 32, (p.getY() + 1) * 8, desired, Integer.MIN_VALUE) == desired,
                "Without an original water footprint, inland smoothing uses its normal target");
        TerrainSmoothing.gradeColumn(level.getChunkAt(p), p, desired, "dirt", Integer.MIN_VALUE);
        BlockPos cap = p.below();
        h.assertTrue(level.getBlockState(cap).getValue(TerrainLayerBlock.LAYERS) == 3
                        && !level.getBlockState(cap).getValue(TerrainLayerBlock.WATERLOGGED),
                "A lowered dry inland surface remains a dry fractional layer");
        for (int dy = -5; dy <= 4; dy++)
            h.assertTrue(level.getFluidState(p.above(dy)).isEmpty(),
                    "Lowering dry land cannot generate water blobs or waterlogged patches");
        h.succeed();
    }
}
