/*
 * Computes smoothed top heights for every surface of a rectangular tile of columns, solving them
 * together rather than column by column. solve flattens the per-column arrays into one index space
 * and links each surface to one compatible surface per neighbouring column, keeping a link only
 * where both sides chose each other. It then derives per-surface cut and fill limits, spreads
 * those limits across links, and relaxes all heights together inside them. Heights come back in
 * input order, rounded and moved off multiples of 8 where the limits allow.
 */
package dev.verdant.layers;

import java.util.Arrays;

/** Solves the top heights of all surfaces in a tile as one smoothed height field, with each surface
 *  bounded by how far it may be cut down or filled up. */
public final class SurfaceSolver {
    /** Marks a cave-interior surface: cutting is limited to one block and linked neighbours get no fill. */
    public static final int INTERIOR = 1;
    /** Pins the surface near its top: at most one voxel of cut and no fill. */
    public static final int CARVED = 2;
    /** Forbids filling at this surface and at its linked neighbours. */
    public static final int FRAGILE = 4;
    /** Erosion and relaxation may not move this plane. */
    public static final int FIXED = 8;
    /** Passes that spread the cut and fill limits across linked neighbours. */
    public static final int GUARD_PASSES = 4;
    /** Relaxation passes of the height solve. */
    public static final int SOLVE_PASSES = 10;

    /**
     * SurfaceVentFilter doubles this to 32 as the allowed distance between an interior surface's
     * ceiling and a roof seal height.
     */
    public static final int HALO = 16;
    /**
     * Sentinel for a surface with no water plane; every water test in these files compares against
     * it.
     */
    public static final int NO_WATER = Integer.MIN_VALUE;

    /**
     * Directions 0-3 are orthogonal and 4-7 diagonal, and the solver treats e < 4 as distance 1
     * and the rest as sqrt(2); OPPOSITE[e] is the direction pointing back, e.g. 4 (-1,-1) to 7
     * (1,1).
     */
    private static final int[] DX = {-1, 1, 0, 0, -1, 1, -1, 1};
    private static final int[] DZ = {0, 0, -1, 1, -1, -1, 1, 1};
    private static final int[] OPPOSITE = {1, 0, 3, 2, 7, 6, 5, 4};

    /**
     * The constructor requires bottom*8 < top <= ceiling*8, and bottom and ceiling are always
     * scaled by 8 wherever they are compared with top.
     */
    public record Surface(int top, int bottom, int ceiling, int water, int flags) {
        public Surface {
            if (bottom * 8 >= top || ceiling * 8 < top) {
                throw new IllegalArgumentException("Invalid solid/air interval");
            }
        }
    }

    /**
     * links counts directed slots kept as mutual, so each linked pair counts twice; nanos is the
     * elapsed time of solve.
     */
    public record Result(int[][] heights, int nodes, int links, long nanos) { }

    private SurfaceSolver() { }

    /**
     * maxChange is scaled by 8 into top units, and rise bounds the height step per unit distance
     * during relaxation.
     */
    public static Result solve(Surface[][] columns, int width, int depth, int maxChange, int rise) {
        if (columns.length != width * depth || width < 3 || depth < 3
                || maxChange < 1 || maxChange > 12 || rise < 1) {
            throw new IllegalArgumentException("Invalid surface tile");
        }

        long began = System.nanoTime();
        // Surfaces of column c get flat indices offsets[c] to offsets[c+1]-1; owner maps each one
        // back, and columns are indexed x + z*width.
        int[] offsets = new int[columns.length + 1];
        for (int c = 0; c < columns.length; c++) {
            offsets[c + 1] = offsets[c] + columns[c].length;
        }
        int total = offsets[columns.length];
        Surface[] surfaces = new Surface[total];
        int[] owner = new int[total];
        for (int c = 0; c < columns.length; c++) {
            for (int w = 0; w < columns[c].length; w++) {
                int i = offsets[c] + w;
                surfaces[i] = columns[c][w];
                owner[i] = c;
            }
        }

        // Each slot takes the compatible surface in that neighbour column with the smallest top
        // difference, the first one on ties, and stays -1 unless that difference is under 32.
        int[] links = new int[total * 8];
        Arrays.fill(links, -1);
        for (int i = 0; i < total; i++) {
            int x = owner[i] % width;
            int z = owner[i] / width;
            for (int e = 0; e < 8; e++) {
                int nx = x + DX[e];
                int nz = z + DZ[e];
                if (nx < 0 || nx >= width || nz < 0 || nz >= depth) {
                    continue;
                }
                int best = -1;
                int bestLift = Integer.MAX_VALUE;
                int neighbor = nx + nz * width;
                for (int j = offsets[neighbor]; j < offsets[neighbor + 1]; j++) {
                    if (compatible(surfaces[i], surfaces[j])) {
                        int lift = Math.abs(surfaces[i].top - surfaces[j].top);
                        if (lift < bestLift) {
                            best = j;
                            bestLift = lift;
                        }
                    }
                }
                if (bestLift < 32) {
                    links[i * 8 + e] = best;
                }
            }
        }
        int established = 0;
        // Reciprocity is read from the unpruned table before any slot is cleared, and a slot
        // survives only if the neighbour's opposite slot points back, so the kept graph is
        // symmetric.
        boolean[] reciprocal = new boolean[links.length];
        for (int i = 0; i < total; i++) {
            for (int e = 0; e < 8; e++) {
                int j = links[i * 8 + e];
                reciprocal[i * 8 + e] = j >= 0 && links[j * 8 + OPPOSITE[e]] == i;
            }
        }
        for (int l = 0; l < links.length; l++) {
            if (!reciprocal[l]) {
                links[l] = -1;
            } else {
                established++;
            }
        }

        double[] low = new double[total];
        double[] high = new double[total];
        double[] up = new double[total];
        double[] down = new double[total];
        double[] value = new double[total];
        double[] next = new double[total];
        for (int i = 0; i < total; i++) {
            Surface self = surfaces[i];
            int span = self.top - self.bottom * 8;
            // up is the allowed cut below top: at most maxChange*8, leaving 24 above bottom*8, and
            // never under 1; maxChange 4 with span 100 gives min(32, 76) = 32. down is the allowed
            // fill above top.
            up[i] = Math.max(1, Math.min(maxChange * 8, span - 24));
            int x = owner[i] % width;
            int z = owner[i] / width;
            // Flagged or thin surfaces get no fill; with maxChange 4, any span under 56 disables
            // it.
            boolean noFill = (self.flags & (INTERIOR | CARVED | FRAGILE)) != 0
                    || span < (maxChange + 3) * 8;
            down[i] = noFill ? 0 : Math.min(24, maxChange * 8);
            if ((self.flags & INTERIOR) != 0) {
                up[i] = Math.min(up[i], 8);
            }
            if ((self.flags & CARVED) != 0) {
                up[i] = 1;
                down[i] = 0;
            }
            if (self.water != NO_WATER) {
                // Fill stays under the water plane: water 20 and top 150 allow 160 - 150 - 1 = 9.
                down[i] = Math.min(down[i], Math.max(0, self.water * 8 - self.top - 1));
            }
            // A missing orthogonal link, which includes every surface on the tile edge, pins the
            // surface to cut 1 and fill 0.
            for (int e = 0; e < 4; e++) {
                if (links[i * 8 + e] < 0) {
                    up[i] = 1;
                    down[i] = 0;
                }
            }
            // Keep the cut above any interior cavity roof in the surrounding 3x3 columns.
            for (int dz = -1; dz <= 1; dz++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nx = x + dx;
                    int nz = z + dz;
                    if (nx >= 0 && nx < width && nz >= 0 && nz < depth) {
                        up[i] = Math.min(up[i], cavityCutLimit(self,
                                columns[nz * width + nx]));
                    }
                }
            }
            // Every later step only lowers limits or zeroes fill, so a FIXED surface keeps 0 and 0
            // through the spreading passes as well.
            if ((self.flags & FIXED) != 0) {
                up[i] = 0;
                down[i] = 0;
            }
            for (int e = 0; e < 8; e++) {
                int neighbor = links[i * 8 + e];
                if (neighbor >= 0 && (surfaces[neighbor].flags & (INTERIOR | CARVED | FRAGILE)) != 0) {
                    down[i] = 0;
                }
            }

            // A dry surface beside a wet one may not be cut below that neighbour's water plane,
            // nor filled.
            if (self.water == NO_WATER) {
                for (int e = 0; e < 8; e++) {
                    int neighbor = links[i * 8 + e];
                    if (neighbor >= 0 && surfaces[neighbor].water != NO_WATER) {
                        int plane = surfaces[neighbor].water * 8;
                        up[i] = Math.min(up[i], Math.max(0, self.top - plane));
                        down[i] = 0;
                    }
                }
            }
            value[i] = self.top - 1;
        }

        double[] nextUp = new double[total];
        double[] nextDown = new double[total];
        // Each pass lowers a limit to a linked neighbour's limit plus 3 orthogonally or about 4.24
        // diagonally, reading only the previous pass. A surface with cut 0 therefore caps cut at 3
        // one link away and 12 four links away.
        for (int pass = 0; pass < GUARD_PASSES; pass++) {
            for (int i = 0; i < total; i++) {
                double u = up[i];
                double d = down[i];
                for (int e = 0; e < 8; e++) {
                    int neighbor = links[i * 8 + e];
                    if (neighbor < 0) continue;
                    double cost = e < 4 ? 3 : 3 * Math.sqrt(2);
                    u = Math.min(u, up[neighbor] + cost);
                    d = Math.min(d, down[neighbor] + cost);
                }
                nextUp[i] = u;
                nextDown[i] = d;
            }
            double[] swap = up; up = nextUp; nextUp = swap;
            swap = down; down = nextDown; nextDown = swap;
        }
        // Final bounds in top units; wet surfaces are also held one below their own water plane,
        // and the starting value top - 1 is clamped into them.
        for (int i = 0; i < total; i++) {
            low[i] = surfaces[i].top - up[i];
            high[i] = surfaces[i].top + down[i];
            if (surfaces[i].water != NO_WATER) {
                high[i] = Math.min(high[i], surfaces[i].water * 8 - 1);
            }
            value[i] = clamp(value[i], low[i], high[i]);
        }

        // The limit arrays are no longer read, so they become the solve's target term and divisor.
        // Flagged surfaces pull toward top - 1 with weight 1.5, others with 0.16, so flagged ones
        // move far less.
        double[] target = up;
        double[] weight = down;
        for (int i = 0; i < total; i++) {
            Surface self = surfaces[i];
            boolean flagged = (self.flags & (INTERIOR | CARVED | FRAGILE)) != 0;
            double anchor = flagged ? 1.5 : 0.16;
            target[i] = anchor * (self.top - 1);
            weight[i] = anchor;
            for (int e = 0; e < 8; e++) {
                int j = i * 8 + e;
                int neighbor = links[j];
                // Links between different water values are dropped for the solve, on both sides
                // because equality is symmetric. Each kept link adds its weight to the divisor.
                if (neighbor >= 0 && surfaces[neighbor].water == surfaces[i].water) {
                    links[j] = neighbor;
                    weight[i] += e < 4 ? 1.0 : 1.0 / Math.sqrt(2);
                } else {
                    links[j] = -1;
                }
            }
        }

        // Jacobi passes: each new value averages the anchor with every linked neighbour's value
        // plus 0.65 of the current difference, capped at rise per unit distance, and is then
        // clamped to the bounds. With rise 8, own value 100 and an orthogonal neighbour at 80, the
        // difference 20 caps to 8 and the neighbour contributes 85.2. An unlinked, unflagged
        // surface stays at top - 1.
        for (int pass = 0; pass < SOLVE_PASSES; pass++) {
            for (int i = 0; i < total; i++) {
                double sum = target[i];
                for (int e = 0; e < 8; e++) {
                    int n = links[i * 8 + e];
                    if (n < 0) continue;
                    double distance = e < 4 ? 1 : Math.sqrt(2);
                    double linkWeight = 1 / distance;
                    double desired = clamp(value[i] - value[n], -rise * distance,
                            rise * distance);
                    sum += linkWeight * (value[n] + 0.65 * desired);
                }
                next[i] = clamp(sum / weight[i], low[i], high[i]);
            }
            double[] swap = value; value = next; next = swap;
        }

        int[][] results = new int[columns.length][];
        for (int c = 0; c < columns.length; c++) {
            results[c] = new int[columns[c].length];
            for (int w = 0; w < results[c].length; w++) {
                int i = offsets[c] + w;
                // Rounds inside the integer bounds, then moves a multiple of 8 one step down, or
                // one step up if down would leave the bounds. 64 with minimum 60 becomes 63; if
                // both steps leave the bounds, it stays.
                int minimum = (int) Math.ceil(low[i]);
                int maximum = (int) Math.floor(high[i]);
                int raised = (int) Math.round(value[i]);
                raised = Math.max(minimum, Math.min(maximum, raised));
                if (Math.floorMod(raised, 8) == 0) {
                    if (raised - 1 >= minimum) {
                        raised--;
                    } else if (raised + 1 <= maximum) {
                        raised++;
                    }
                }
                results[c][w] = raised;
            }
        }
        return new Result(results, total, established, System.nanoTime() - began);
    }

    /**
     * True when both tops lie above the higher of the two bottoms and below the lower of the two
     * ceilings.
     */
    static boolean compatible(Surface a, Surface b) {
        return Math.min(a.top, b.top) > Math.max(a.bottom, b.bottom) * 8
                && Math.max(a.top, b.top) < Math.min(a.ceiling, b.ceiling) * 8;
    }

    /**
     * Largest cut that keeps this floor above the roof of every interior surface in the given
     * column that lies below the floor and reaches above its solid bottom.
     */
    static int cavityCutLimit(Surface floor, Surface[] neighbor) {
        // Stays MAX_VALUE when nothing qualifies, which leaves the caller's min unchanged. A floor
        // top of 200 over an interior ceiling of 20 allows 200 - 168 = 32, and a ceiling within 8
        // of the floor top gives 0.
        int widest = Integer.MAX_VALUE;
        for (Surface candidate : neighbor) {
            if ((candidate.flags & INTERIOR) == 0 || candidate.top >= floor.top
                    || candidate.ceiling * 8 <= floor.bottom * 8) {
                continue;
            }
            widest = Math.min(widest, Math.max(0, floor.top - (candidate.ceiling + 1) * 8));
        }
        return widest;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
