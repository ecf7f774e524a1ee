/*
 * Computes a terrace height for a cell by letting each nearby cell inside a circular radius pull
 * the centre toward a slope-limited band. A neighbour far enough below the centre pulls a lower
 * bound down, and one far enough above pushes an upper bound up, each scaled by a smooth falloff
 * weight. The result is the midpoint of the two bounds. The static target methods read heights
 * through a callback, while Field answers the same query over a stored grid and skips whole
 * regions using a min/max hierarchy. roundedTile runs Field's unrounded targets through a 5x5
 * binomial filter, and every path shares one cached stencil per radius and rise.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntBinaryOperator;

/** Chooses local terrace targets from a weighted tent-like downhill footprint. */
public final class SlopeTerraces {
    /**
     * Lets callers mask out cells; a false answer removes that cell from the stencil, so it
     * neither raises nor lowers the result.
     */
    @FunctionalInterface
    public interface Inclusion {
        boolean includes(int x, int z);
    }

    /**
     * One stencil offset with its falloff weight, 1 near the centre and falling smoothly toward 0
     * at the radius, and its height allowance, which grows with distance.
     */
    private record Sample(int dx, int dz, double weight, double cost) {}

    /**
     * Shared across threads and keyed by radius * 16 + rise; each list is built once and stored as
     * an immutable copy.
     */
    private static final Map<Integer, List<Sample>> STENCILS = new ConcurrentHashMap<>();

    private static List<Sample> stencil(int radius, int rise) {
        return STENCILS.computeIfAbsent(radius * 16 + rise, key -> {
            var result = new ArrayList<Sample>();
            for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
                double distance = Math.hypot(dx, dz);
                // Only offsets strictly inside the radius are kept, so radius 0 yields an empty
                // stencil and target then returns the centre height unchanged.
                if (distance >= radius) continue;
                // t is 1 for distances up to a quarter of the radius and falls linearly to 0 at
                // the radius; the next line smoothsteps it. For radius 4 and distance 2, t = 2 / 3
                // and weight = 0.444 * 1.667 ≈ 0.741.
                double t = Math.max(0, Math.min(1, (radius - distance) / (radius * 0.75D)));
                double weight = t * t * (3 - 2 * t);
                // The allowance is rise per block, scaled from 0.65 at the centre up to 1.0 at the
                // edge; radius 4, rise 1 and distance 2 give 2 * 0.825 = 1.65.
                double cost = rise * distance * (0.65D + 0.35D * distance / radius);
                result.add(new Sample(dx, dz, weight, cost));
            }
            return List.copyOf(result);
        });
    }

    /**
     * Heights are fetched for every stencil offset, so the operator must answer any coordinate
     * within the radius. The centre's own sample has weight 1 and cost 0 and never moves either
     * bound.
     */
    public static int target(int x, int z, int radius, int rise, IntBinaryOperator heights) {
        int center = heights.applyAsInt(x, z);
        double lower = center;
        double upper = center;
        for (Sample sample : stencil(radius, rise)) {
            int other = heights.applyAsInt(x + sample.dx, z + sample.dz);
            // other + cost is the highest the centre may sit given this neighbour, and lower falls
            // only when that is below the centre. Centre 10 with a neighbour of height 5 at
            // distance 2 (radius 4, rise 1) gives 10 + 0.741 * (6.65 - 10) ≈ 7.52.
            lower = Math.min(lower, center + sample.weight * (other + sample.cost - center));
            upper = Math.max(upper, center + sample.weight * (other - sample.cost - center));
        }
        // Both bounds start at the centre, so lower <= centre <= upper; in the example upper stays
        // 10 and the result is round(8.76) = 9.
        return (int) Math.round((lower + upper) * 0.5D);
    }

    /**
     * Same computation as the unmasked overload, except that excluded neighbours are skipped and
     * the centre itself must be included.
     */
    public static int target(int x, int z, int radius, int rise, IntBinaryOperator heights, Inclusion included) {
        if (!included.includes(x, z)) throw new IllegalArgumentException("The terrace center must be included");
        int center = heights.applyAsInt(x, z);
        double lower = center;
        double upper = center;
        for (Sample sample : stencil(radius, rise)) {
            int a = x + sample.dx, b = z + sample.dz;
            if (!included.includes(a, b)) continue;
            int other = heights.applyAsInt(a, b);
            lower = Math.min(lower, center + sample.weight * (other + sample.cost - center));
            upper = Math.max(upper, center + sample.weight * (other - sample.cost - center));
        }
        return (int) Math.round((lower + upper) * 0.5D);
    }

    /** Five-tap binomial smoothing of the precise targets around each tile cell. */
    public static int[][] roundedTile(Field field, int originX, int originZ, int width, int depth, int radius, int rise) {
        // Two extra cells on each side give the 5-tap filter full support at the tile edges. Every
        // one of these coordinates must lie inside the field's arrays and be included, or
        // preciseTarget throws.
        double[][] profiles = new double[width + 4][depth + 4];
        for (int x = 0; x < width + 4; x++) for (int z = 0; z < depth + 4; z++)
            profiles[x][z] = field.preciseTarget(originX + x - 2, originZ + z - 2, radius, rise);
        int[] weights = {1, 4, 6, 4, 1};
        int[][] result = new int[width][depth];
        for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) {
            double sum = 0;
            for (int dx = 0; dx < 5; dx++) for (int dz = 0; dz < 5; dz++)
                sum += profiles[x + dx][z + dz] * weights[dx] * weights[dz];
            // The kernel is the outer product of 1 4 6 4 1 with itself, which sums to 16 * 16 =
            // 256, so this division leaves a flat profile unchanged.
            result[x][z] = (int) Math.round(sum / 256D);
        }
        return result;
    }

    /** Exact sparse-stencil target field accelerated by a min/max bounding-volume hierarchy. */
    public static final class Field {
        /**
         * Covers the half-open cell range [x0, x1) x [z0, z1). min and max are taken over included
         * cells only and stay MAX_VALUE and MIN_VALUE when none are included.
         */
        private record Node(int x0, int z0, int x1, int z1, int min, int max, Node a, Node b) {}
        /**
         * Holds weights and costs for the non-negative quadrant only, indexed dx * size + dz;
         * offsets outside the disc keep weight 0.
         */
        private record Table(int size, double[] weights, double[] costs) {}
        private static final Map<Integer, Table> TABLES = new ConcurrentHashMap<>();
        private final int[][] heights;
        private final boolean[][] included;
        private final Node root;

        public Field(int[][] heights) {
            this(heights, null);
        }

        public Field(int[][] heights, boolean[][] included) {
            if (heights.length == 0 || heights[0].length == 0) throw new IllegalArgumentException("A terrace field cannot be empty");
            int depth = heights[0].length;
            if (included != null && included.length != heights.length) throw new IllegalArgumentException("The inclusion mask must match the height field");
            for (int x = 0; x < heights.length; x++) {
                if (heights[x].length != depth || (included != null && included[x].length != depth))
                    throw new IllegalArgumentException("The terrace field and its mask must be rectangular and have equal dimensions");
            }
            // The arrays are held by reference, and the hierarchy's bounds reflect their contents
            // as they are at construction.
            this.heights = heights;
            this.included = included;
            root = build(0, 0, heights.length, depth);
        }

        private boolean includes(int x, int z) {
            return included == null || included[x][z];
        }

        private Node build(int x0, int z0, int x1, int z1) {
            // Leaves hold at most 4 x 4 cells; larger ranges split at the midpoint of their longer
            // axis, using x on ties.
            if (x1 - x0 <= 4 && z1 - z0 <= 4) {
                int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
                for (int x = x0; x < x1; x++) for (int z = z0; z < z1; z++) {
                    if (!includes(x, z)) continue;
                    min = Math.min(min, heights[x][z]);
                    max = Math.max(max, heights[x][z]);
                }
                return new Node(x0, z0, x1, z1, min, max, null, null);
            }
            Node a, b;
            if (x1 - x0 >= z1 - z0) {
                int m = (x0 + x1) / 2;
                a = build(x0, z0, m, z1); b = build(m, z0, x1, z1);
            } else {
                int m = (z0 + z1) / 2;
                a = build(x0, z0, x1, m); b = build(x0, m, x1, z1);
            }
            return new Node(x0, z0, x1, z1, Math.min(a.min, b.min), Math.max(a.max, b.max), a, b);
        }

        private static Table table(int radius, int rise) {
            // Built from the same cached stencil as the static path. Because weight and cost
            // depend only on distance, looking up |dx| and |dz| in this quadrant covers every
            // offset.
            return TABLES.computeIfAbsent(radius * 16 + rise, key -> {
                int size = radius + 1;
                double[] weights = new double[size * size], costs = new double[size * size];
                for (Sample sample : stencil(radius, rise)) {
                    if (sample.dx < 0 || sample.dz < 0) continue;
                    int i = sample.dx * size + sample.dz;
                    weights[i] = sample.weight;
                    costs[i] = sample.cost;
                }
                return new Table(size, weights, costs);
            });
        }

        public int target(int x, int z, int radius, int rise) {
            return (int) Math.round(preciseTarget(x, z, radius, rise));
        }

        /**
         * Returns the unrounded midpoint so roundedTile can filter before rounding; coordinates
         * outside the arrays throw from the array access.
         */
        double preciseTarget(int x, int z, int radius, int rise) {
            if (!includes(x, z)) throw new IllegalArgumentException("The terrace center must be included");
            Query q = new Query(x, z, heights[x][z], table(radius, rise));
            q.visit(root);
            return (q.lower + q.upper) * 0.5D;
        }

        private final class Query {
            final int x, z, center;
            final Table t;
            double lower, upper;

            Query(int x, int z, int center, Table t) {
                this.x = x; this.z = z; this.center = center; this.t = t;
                this.lower = this.upper = center;
            }

            /**
             * Gap in cells from point to the half-open range [low, high). Point 10 against [12,
             * 16) gives 2, against [4, 8) gives 3 because the nearest cell is 7, and a point
             * inside gives 0.
             */
            int near(int point, int low, int high) {
                return point < low ? low - point : point >= high ? point - high + 1 : 0;
            }

            void visit(Node n) {
                // A node with no included cells has min > max and is skipped.
                if (n.min > n.max) return;
                int dx = near(x, n.x0, n.x1), dz = near(z, n.z0, n.z1);
                // Neither axis gap may reach the stencil's square; otherwise no cell of the node
                // is in range.
                if (dx >= t.size || dz >= t.size) return;
                int i = dx * t.size + dz;
                double weight = t.weights[i];
                // A zero weight means even the node's nearest cell lies outside the disc, so every
                // farther cell does too.
                if (weight == 0) return;
                double cost = t.costs[i];
                // These bounds pair the nearest cell's weight and cost (the largest weight and,
                // for non-negative rise, the smallest cost in the node) with the node's extreme
                // heights, covering any contribution its cells could make. If neither bound can
                // widen lower or upper, the node is dropped.
                double lowerBound = center + weight * Math.min(0, n.min + cost - center);
                double upperBound = center + weight * Math.max(0, n.max - cost - center);
                if (lowerBound >= lower && upperBound <= upper) return;
                if (n.a == null) {
                    // Scans only the part of the leaf that falls within the stencil's square and
                    // applies the same update as the static target.
                    for (int a = Math.max(n.x0, x - t.size + 1); a < Math.min(n.x1, x + t.size); a++)
                        for (int b = Math.max(n.z0, z - t.size + 1); b < Math.min(n.z1, z + t.size); b++) {
                            if (!includes(a, b)) continue;
                            int k = Math.abs(a - x) * t.size + Math.abs(b - z);
                            double w = t.weights[k], h = heights[a][b], c = t.costs[k];
                            if (w != 0) {
                                lower = Math.min(lower, center + w * (h + c - center));
                                upper = Math.max(upper, center + w * (h - c - center));
                            }
                        }
                    return;
                }
                // Visiting the nearer child first tightens lower and upper early, so the sibling
                // is pruned more often.
                int da = near(x, n.a.x0, n.a.x1) + near(z, n.a.z0, n.a.z1);
                int db = near(x, n.b.x0, n.b.x1) + near(z, n.b.z0, n.b.z1);
                if (da <= db) {
                    visit(n.a);
                    visit(n.b);
                } else {
                    visit(n.b);
                    visit(n.a);
                }
            }
        }
    }
}
