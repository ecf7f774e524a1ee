/*
 * Game tests for SlopeTerraces.Field and the static SlopeTerraces.target overloads when a boolean
 * mask limits which height cells count. Each test fills height and mask grids, builds a Field, and
 * compares its targets with the unmasked sampler, with the masked static reference, or with the
 * brute-force reference method defined here. The cases cover an all-true mask, excluded high
 * ground beside a flat bed, random sparse masks at the grid edges, a lone point and a sample
 * exactly on the radius, shifted and rotated grids, and how far a tall step is smoothed.
 */
package dev.verdant.layers;

import java.util.Random;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class MaskedTerraceGameTests {
    /**
     * True only for in-bounds cells whose mask is set; the column bound comes from row 0, so the
     * mask must be rectangular and non-empty.
     */
    private static boolean inside(boolean[][] included, int x, int z) {
        return x >= 0 && z >= 0 && x < included.length && z < included[0].length && included[x][z];
    }

    /**
     * Brute-force envelope over every included cell in the square of side 2·radius+1 around an
     * included center. Each neighbour pulls a lower bound up and an upper bound down by its
     * height, adjusted by a walking cost and scaled by a distance weight; the result is the
     * rounded midpoint. Example with only (0,0)=512 and (3,4)=1200 included, radius 6, rise 2:
     * distance 5, weight about 0.126, cost 11, so high becomes 512+0.126·677≈597.4 while low stays
     * 512, giving round(554.7)=555.
     */
    private static int reference(
            int[][] heights,
            boolean[][] included,
            int x,
            int z,
            int radius,
            int rise
    ) {
        int center = heights[x][z];
        double low = center;
        double high = center;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int a = x + dx, b = z + dz;
                if (!inside(included, a, b)) {
                    continue;
                }
                double distance = Math.sqrt((double) dx * dx + (double) dz * dz);
                // Samples at or beyond the radius are dropped entirely, so a cell exactly radius
                // away has no influence.
                if (distance >= radius) {
                    continue;
                }
                // t is 1 for anything within a quarter radius of the center and falls linearly to
                // 0 at the radius; the smoothstep below turns it into a weight with zero slope at
                // both ends.
                double t = Math.max(0, Math.min(1, (radius - distance) / (radius * 0.75D)));
                double weight = t * t * (3 - 2 * t);
                // Octile-style cost: rise per step along the longer axis, plus a rounded extra for
                // each diagonal step, which is 1 for rise 2 or 3 and 2 for rise 4.
                int cost = rise * Math.max(Math.abs(dx), Math.abs(dz))
                        + (int) Math.round(rise * (Math.sqrt(2.0D) - 1.0D)) * Math.min(Math.abs(dx), Math.abs(dz));
                // Adding the cost to the lower bound and subtracting it from the upper bound means
                // a neighbour can only move the target by its height less the climb needed to
                // reach it.
                low = Math.min(low, center + weight * (heights[a][b] + cost - center));
                high = Math.max(high, center + weight * (heights[a][b] - cost - center));
            }
        }
        return (int) Math.round((low + high) * 0.5D);
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void fullyIncludedTerracesKeepTheOriginalAlgorithm(GameTestHelper helper) {
        final int size = 112;
        int[][] heights = new int[size][size];
        boolean[][] included = new boolean[size][size];
        // Fixed seed so the random third mode produces the same heights on every run.
        Random random = new Random(12012L);
        for (int mode = 0; mode < 3; mode++) {
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    heights[x][z] = switch (mode) {
                        case 0 -> 512;
                        case 1 -> x < 56 ? 384 : 640;
                        default -> random.nextInt(1800) - 600;
                    };
                    included[x][z] = true;
                }
            }
            // One Field with an all-true mask and one from the height-only constructor, both
            // checked against the unmasked static target.
            SlopeTerraces.Field masked = new SlopeTerraces.Field(heights, included);
            SlopeTerraces.Field original = new SlopeTerraces.Field(heights);
            for (int radius : new int[] {8, 24, 48}) {
                for (int rise : new int[] {2, 4}) {
                    for (int x = 48; x < 64; x += 5) {
                        for (int z = 48; z < 64; z += 5) {
                            // The lambda reads the shared heights array, which is rewritten for
                            // each mode, so it always sees the grid the two Fields were built
                            // from.
                            int expected = SlopeTerraces.target(x, z, radius, rise, (a, b) -> heights[a][b]);
                            helper.assertTrue(masked.target(x, z, radius, rise) == expected,
                                    "An all-valid wet field has the same eighth-block target as the original sampler");
                            helper.assertTrue(original.target(x, z, radius, rise) == expected,
                                    "The unmasked field constructor retains its original behavior");
                        }
                    }
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void landAndOtherWaterPlanesCannotRaiseARiverbed(GameTestHelper helper) {
        final int size = 96;
        int[][] heights = new int[size][size];
        boolean[][] included = new boolean[size][size];
        for (int mountain : new int[] {128, 256, 384}) {
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    // The included wet region is x≤48 and z≥20, all at 512; cells with z<20 sit at
                    // 720 and the rest at the mountain height times 8, so every excluded neighbour
                    // is higher than the bed.
                    included[x][z] = x <= 48 && z >= 20;
                    heights[x][z] = included[x][z]
                            ? 512
                            : (z < 20 ? 90 : mountain) * 8;
                }
            }
            SlopeTerraces.Field wet = new SlopeTerraces.Field(heights, included);
            for (int x : new int[] {1, 24, 48}) {
                for (int z : new int[] {20, 48, 94}) {
                    helper.assertTrue(wet.target(x, z, 48, 2) == 512,
                            "Excluded dry mountains and a different water plane never change a flat riverbed");
                    helper.assertTrue(SlopeTerraces.target(
                            x,
                            z,
                            48,
                            2,
                            (a, b) -> heights[a][b],
                            (a, b) -> inside(included, a, b)) == 512,
                            "The masked reference ignores those same excluded samples");
                }
            }
            // Guards the fixture itself: without the mask, the cells beyond x=48 would raise the
            // bed at (48,48).
            helper.assertTrue(new SlopeTerraces.Field(heights).target(48, 48, 48, 2) > 512,
                    "The fixture would import the mountain height without the wet-plane mask");
        }
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void sparseAndRandomMasksMatchIndependentEnvelopes(GameTestHelper helper) {
        final int width = 75, depth = 67;
        int[][] heights = new int[width][depth];
        boolean[][] included = new boolean[width][depth];
        Random random = new Random(193729L);
        for (int density : new int[] {1, 12, 50, 95}) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    // Heights and masks are regenerated for each density from the same seeded
                    // generator, so every density sees different values.
                    heights[x][z] = random.nextInt(4096) - 1024;
                    included[x][z] = random.nextInt(100) < density;
                }
            }
            // Forces the corners, the cells next to them and the middles to be included, so
            // centers at the very edge exist even at 1% density.
            for (int x : new int[] {0, 1, width / 2, width - 2, width - 1}) {
                for (int z : new int[] {0, 1, depth / 2, depth - 2, depth - 1}) {
                    included[x][z] = true;
                }
            }
            SlopeTerraces.Field field = new SlopeTerraces.Field(heights, included);
            int checked = 0;
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    if (!included[x][z]) {
                        continue;
                    }
                    // Keeps only centers on every seventh row or column, the middle line, or
                    // within two cells of an edge, to bound the run time while still covering the
                    // edges.
                    if (x % 7 != 0 && x != width / 2 && x >= 2 && x < width - 2) continue;
                    if (z % 7 != 0 && z != depth / 2 && z >= 2 && z < depth - 2) continue;
                    for (int radius : new int[] {8, 24, 48}) {
                        for (int rise : new int[] {2, 3, 4}) {
                            int expected = reference(heights, included, x, z, radius, rise);
                            helper.assertTrue(field.target(x, z, radius, rise) == expected,
                                    "Masked range bounds preserve the independent target, including sparse empty nodes and field edges");
                            helper.assertTrue(SlopeTerraces.target(
                                    x,
                                    z,
                                    radius,
                                    rise,
                                    (a, b) -> heights[a][b],
                                    (a, b) -> inside(included, a, b)) == expected,
                                    "The public masked reference agrees with the independent calculation");
                            checked++;
                        }
                    }
                }
            }
            // Each kept center contributes nine checks, three radii times three rises, so this
            // requires enough included centers at every density.
            helper.assertTrue(checked > 200, "The mask exercises enough valid edge and interior centers");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void emptyChildrenAndOuterRadiusSamplesAreHandledExactly(GameTestHelper helper) {
        // All heights start at 0 and only (0,0) is included, so every other cell would be empty if
        // it were read.
        int[][] heights = new int[65][61];
        boolean[][] included = new boolean[65][61];
        heights[0][0] = 512;
        included[0][0] = true;
        SlopeTerraces.Field isolated = new SlopeTerraces.Field(heights, included);
        helper.assertTrue(isolated.target(0, 0, 48, 2) == 512,
                "One valid point retains its height while every other tree node is empty");

        // (3,4) lies at distance exactly 5 from the origin, which makes it fall outside radius 5
        // and inside radius 6.
        heights[3][4] = 1200;
        included[3][4] = true;
        SlopeTerraces.Field edge = new SlopeTerraces.Field(heights, included);
        helper.assertTrue(edge.target(0, 0, 5, 2) == 512,
                "A sample exactly at the five-block search radius has zero influence");
        // With radius 6 the reference trace gives 555, as in the worked example on the reference
        // method.
        helper.assertTrue(edge.target(0, 0, 6, 2) == reference(heights, included, 0, 0, 6, 2),
                "The same sample influences a slightly wider search with its tapered distance weight");
        helper.assertTrue(edge.target(0, 0, 6, 2) > 512,
                "The sparse fixture actually changes the target inside the radius");

        boolean treeRejected = false, referenceRejected = false;
        try {
            // (1,1) is not in the mask, so asking for a target centered there must throw
            // IllegalArgumentException rather than return a value.
            edge.target(1, 1, 6, 2);
        } catch (IllegalArgumentException expected) {
            treeRejected = true;
        }
        try {
            SlopeTerraces.target(1, 1, 6, 2, (a, b) -> heights[a][b], (a, b) -> inside(included, a, b));
        } catch (IllegalArgumentException expected) {
            referenceRejected = true;
        }
        helper.assertTrue(treeRejected && referenceRejected,
                "Both masked entry points reject an excluded center instead of treating it as a bed");
        // The height function throws on any excluded cell, so the call only succeeds if inclusion
        // is tested before each height read.
        int actual = SlopeTerraces.target(
                0,
                0,
                6,
                2,
                (a, b) -> {
                    if (!inside(included, a, b)) {
                        throw new AssertionError("Excluded heights must never be read");
                    }
                    return heights[a][b];
                },
                (a, b) -> inside(included, a, b));
        helper.assertTrue(actual == edge.target(0, 0, 6, 2),
                "The reference checks inclusion before reading potentially missing samples");
        helper.succeed();
    }

    /**
     * Deterministic pseudo-rough height in 400..659 defined for any world coordinate; floorMod
     * keeps it non-negative for negative inputs.
     */
    private static int worldHeight(int x, int z) {
        return 400 + Math.floorMod(x * 37 + z * 61 + (x / 9 - z / 7) * 113, 260);
    }

    /**
     * Includes roughly 12 of every 19 cells in a diagonal stripe pattern, cut off by the
     * half-plane x + 2z < 64.
     */
    private static boolean worldIncluded(int x, int z) {
        return Math.floorMod(x * 13 + z * 7, 19) < 12 && x + 2 * z < 64;
    }

    @GameTest(template = "empty", timeoutTicks = 200)
    public static void maskedTerracesHaveNoChunkOriginOrPreferredAxis(GameTestHelper helper) {
        final int size = 112, padding = 48;
        int[][] first = new int[size][size];
        int[][] second = new int[size][size];
        int[][] rotated = new int[size][size];
        boolean[][] aMask = new boolean[size][size];
        boolean[][] bMask = new boolean[size][size];
        boolean[][] rMask = new boolean[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                // Grid index x maps to world x − 48 in the first grid and to world x − 64 in the
                // second, so index ax in the first and ax + 16 in the second name the same world
                // cell.
                first[x][z] = worldHeight(x - padding, z - padding);
                aMask[x][z] = worldIncluded(x - padding, z - padding);
                second[x][z] = worldHeight(x - padding - 16, z - padding);
                bMask[x][z] = worldIncluded(x - padding - 16, z - padding);
                // Rotates the first grid and its mask by a quarter turn, so cell (x, z) moves to
                // (size − 1 − z, x), matching the lookup below.
                rotated[size - 1 - z][x] = first[x][z];
                rMask[size - 1 - z][x] = aMask[x][z];
            }
        }
        SlopeTerraces.Field a = new SlopeTerraces.Field(first, aMask);
        SlopeTerraces.Field b = new SlopeTerraces.Field(second, bMask);
        SlopeTerraces.Field r = new SlopeTerraces.Field(rotated, rMask);
        int comparisons = 0;
        for (int worldX = -8; worldX <= 15; worldX++) {
            for (int worldZ = 0; worldZ < 16; worldZ++) {
                if (!worldIncluded(worldX, worldZ)) {
                    continue;
                }
                // World x from −8 to 15 keeps the compared centers on both sides of world x = 0.
                int ax = worldX + padding, az = worldZ + padding, bx = ax + 16;
                for (int radius : new int[] {8, 24, 40}) {
                    int target = a.target(ax, az, radius, 2);
                    helper.assertTrue(target == b.target(bx, az, radius, 2),
                            "Overlapping chunk halos return identical wet-bed targets at the same world coordinate");
                    helper.assertTrue(target == r.target(size - 1 - az, ax, radius, 2),
                            "Rotating the masked lake leaves every terrace height unchanged");
                    comparisons++;
                }
            }
        }
        // Counts included world cells times three radii, so a mask that dropped most cells would
        // fail here.
        helper.assertTrue(comparisons > 600, "The overlapping halos cover both sides of a chunk boundary");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void broadUnderwaterTerracesReduceSteepFullBlockLedges(GameTestHelper helper) {
        final int size = 112;
        int[][] heights = new int[size][size];
        boolean[][] included = new boolean[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                // A single step from 44·8 to 60·8 at x=56, the scaling of 8 per block matching the
                // eighth-height units the assertions check with floorMod 8.
                heights[x][z] = (x < 56 ? 44 : 60) * 8;
                included[x][z] = true;
            }
        }
        SlopeTerraces.Field field = new SlopeTerraces.Field(heights, included);
        int partial = 0, changed = 0, maxRise = 0;
        long originalRoughness = 0L, gradedRoughness = 0L;
        // Row z=56 is walked from x=24 to 87, comparing each step with the previous cell in both
        // the original and the graded profile.
        int previousOriginal = heights[24][56];
        int previous = field.target(24, 56, 48, 2);
        for (int x = 25; x <= 87; x++) {
            int target = field.target(x, 56, 48, 2), original = heights[x][56];
            int oldRise = original - previousOriginal, newRise = target - previous;
            // Sums of squared step sizes; the original row has one step of 128, so its total is
            // 16384 and the graded total must stay below 4096.
            originalRoughness += (long) oldRise * oldRise;
            gradedRoughness += (long) newRise * newRise;
            helper.assertTrue(target >= previous,
                    "A submerged ledge becomes a continuous ordered series of horizontal terraces");
            helper.assertTrue(target < 560,
                    "The broad bed remains safely below its original water plane");
            maxRise = Math.max(maxRise, newRise);
            if (Math.floorMod(target, 8) != 0) partial++;
            if (target != original) changed++;
            previousOriginal = original;
            previous = target;
        }
        helper.assertTrue(gradedRoughness * 4L < originalRoughness,
                "Broad envelopes spread a tall underwater block cliff into much gentler adjacent bed steps");
        // Every graded step must be under 16, at least 24 targets must fall between multiples of
        // 8, and at least 40 of the 63 cells must differ from their original height.
        helper.assertTrue(maxRise < 16 && partial >= 24 && changed >= 40,
                "The graded submerged surface has many fractional eighth-height caps instead of retaining full-block shelves");
        helper.succeed();
    }
}
