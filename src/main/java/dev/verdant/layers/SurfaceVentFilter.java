/*
 * Proposes a seal for each scannable column on its own, then accepts or rejects those proposals
 * only as whole connected groups. plan first scores each column away from the tile edge and
 * records whether an interior surface nearby supports it as cave evidence. A breadth-first pass
 * then joins 4-adjacent proposals of the same kind, checks each group's extent, position, evidence
 * and, for roof seals, its bordering columns. The returned array is indexed like the input, with
 * null for unsealed columns.
 */
package dev.verdant.layers;

import java.util.Arrays;

/**
 * Plans seals over small connected groups of columns whose top surface looks like a vent:
 * either a thin slab over a shallow void, or a dip well below the surrounding terrain.
 * Groups that touch the tile border, lack cave evidence or grow too large are dropped.
 */
public final class SurfaceVentFilter {
    /**
     * Columns nearer than this to the tile edge are never scored. Each opposite-pair probe reaches
     * at most this far, so every index read stays inside the tile.
     */
    public static final int RADIUS = 8;
    /**
     * Accepted groups fit within a 7 by 7 box and hold at most 49 columns.
     */
    public static final int MAX_SPAN = 7;
    public static final int MAX_AREA = 49;

    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    /**
     * top is in surface top units and bottom in the units multiplied by 8 to compare; source is a
     * column index; roof is false for slab seals and true for dip seals.
     */
    public record Seal(int bottom, int top, int source, boolean roof) { }

    private SurfaceVentFilter() { }

    public static Seal[] plan(SurfaceSolver.Surface[][] terrain, int width, int depth) {
        if (width < 3 || depth < 3 || terrain.length != width * depth) {
            throw new IllegalArgumentException("Invalid vent tile");
        }
        // candidate holds per-column proposals, planned the accepted ones, and cave marks columns
        // with supporting interior evidence.
        Seal[] candidate = new Seal[terrain.length];
        Seal[] planned = new Seal[terrain.length];
        boolean[] cave = new boolean[terrain.length];
        int[] prediction = new int[4];
        int[] source = new int[4];
        for (int z = RADIUS; z < depth - RADIUS; z++) {
            for (int x = RADIUS; x < width - RADIUS; x++) {
                int index = z * width + x;
                SurfaceSolver.Surface[] stack = terrain[index];
                if (stack.length == 0 || stack[0].water() != SurfaceSolver.NO_WATER
                        || (stack[0].flags() & SurfaceSolver.FIXED) != 0) {
                    continue;
                }
                if (stack.length > 1 && stack[0].top() - stack[0].bottom() * 8 <= 32
                        && stack[1].water() == SurfaceSolver.NO_WATER) {
                    // A thin top slab over a shallow dry void seals the void directly.
                    int voidHeight = stack[0].bottom() * 8 - stack[1].top();
                    // With stack[1] top 100 and a slab bottom of 14, voidHeight is 12 and the seal
                    // runs from floorDiv(107, 8) = 13, the void floor rounded up, to 112.
                    if (voidHeight > 0 && voidHeight <= 24) {
                        candidate[index] = new Seal(Math.floorDiv(stack[1].top() + 7, 8),
                                stack[0].bottom() * 8, index, false);
                        cave[index] = true;
                        continue;
                    }
                }
                int count = 0;
                for (int direction = 0; direction < 4; direction++) {
                    // The four lines are east-west, north-south and the two diagonals; a and b are
                    // the columns radius steps away on either side.
                    int dx = direction == 0 ? 1 : direction == 1 ? 0 : 1;
                    int dz = direction == 0 ? 0 : direction == 1 ? 1 : direction == 2 ? 1 : -1;
                    // Takes the nearest radius where both sides are dry and unfixed, at least 16
                    // above this top, within 32 per step of each other, and whose mean lies 24 to
                    // 512 above this top. Each line gives at most one prediction.
                    for (int radius = 1; radius <= RADIUS; radius++) {
                        int a = (z - dz * radius) * width + x - dx * radius;
                        int b = (z + dz * radius) * width + x + dx * radius;
                        SurfaceSolver.Surface[] sa = terrain[a];
                        SurfaceSolver.Surface[] sb = terrain[b];
                        if (sa.length == 0 || sb.length == 0) {
                            continue;
                        }
                        SurfaceSolver.Surface left = sa[0];
                        SurfaceSolver.Surface right = sb[0];
                        if (left.water() != SurfaceSolver.NO_WATER
                                || right.water() != SurfaceSolver.NO_WATER
                                || ((left.flags() | right.flags()) & SurfaceSolver.FIXED) != 0) {
                            continue;
                        }
                        int anchor = (left.top() + right.top()) / 2;
                        if (Math.min(left.top(), right.top()) < stack[0].top() + 16
                                || Math.abs(left.top() - right.top()) > radius * 8 * 4
                                || anchor - stack[0].top() < 24
                                || anchor - stack[0].top() > 64 * 8) {
                            continue;
                        }
                        prediction[count] = anchor;
                        // The source is the side nearer the truncated mean, with a winning ties.
                        source[count] = Math.abs(left.top() - anchor)
                                <= Math.abs(right.top() - anchor) ? a : b;
                        count++;
                        break;
                    }
                }
                // At least two lines must give predictions, and they must agree within 24.
                if (count < 2) {
                    continue;
                }
                int low = Integer.MAX_VALUE;
                int high = Integer.MIN_VALUE;
                for (int i = 0; i < count; i++) {
                    low = Math.min(low, prediction[i]);
                    high = Math.max(high, prediction[i]);
                }
                if (high - low > 24) {
                    continue;
                }
                int[] sorted = Arrays.copyOf(prediction, count);
                Arrays.sort(sorted);
                // Takes the median, or the mean of the middle two, then moves it off multiples of
                // 8; predictions 120, 126 and 130 give 126.
                int seal = count % 2 == 1 ? sorted[count / 2] : (sorted[count / 2 - 1]
                        + sorted[count / 2]) / 2;
                if (Math.floorMod(seal, 8) == 0) {
                    seal--;
                }
                // The source comes from the first prediction closest to the final seal.
                int sealedSource = source[0];
                int nearest = Integer.MAX_VALUE;
                for (int i = 0; i < count; i++) {
                    if (Math.abs(prediction[i] - seal) < nearest) {
                        nearest = Math.abs(prediction[i] - seal);
                        sealedSource = source[i];
                    }
                }
                // The seal reaches two blocks below the seal's block, but never below this
                // column's top rounded up: top 90 and seal 126 give max(12, 15 - 2) = 13.
                candidate[index] = new Seal(Math.max(Math.floorDiv(stack[0].top() + 7, 8),
                        Math.floorDiv(seal - 1, 8) - 2), seal, sealedSource, true);
                // Roof evidence is an interior surface in the surrounding 3x3 columns, no more
                // than 8 above this top, whose ceiling lies within HALO*2 of the seal.
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        for (SurfaceSolver.Surface surface : terrain[(z + dz) * width + x + dx]) {
                            if ((surface.flags() & SurfaceSolver.INTERIOR) != 0
                                    && surface.top() <= stack[0].top() + 8
                                    && Math.abs(surface.ceiling() * 8 - seal)
                                    <= SurfaceSolver.HALO * 2) {
                                cave[index] = true;
                            }
                        }
                    }
                }
            }
        }
        // enqueued is never reset, so each column joins at most one group, even when that group is
        // rejected.
        boolean[] enqueued = new boolean[terrain.length];
        int[] queue = new int[terrain.length];
        for (int start = 0; start < candidate.length; start++) {
            if (candidate[start] == null || enqueued[start]) {
                continue;
            }
            int head = 0;
            int tail = 0;
            int minX = start % width;
            int maxX = minX;
            int minZ = start / width;
            int maxZ = minZ;
            boolean valid = true;
            boolean interior = false;
            Seal first = candidate[start];
            queue[tail++] = start;
            enqueued[start] = true;
            while (head < tail) {
                int index = queue[head++];
                int x = index % width;
                int z = index / width;
                Seal seal = candidate[index];
                interior |= cave[index];
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minZ = Math.min(minZ, z);
                maxZ = Math.max(maxZ, z);
                // A member on the outermost row or column of the scanned area invalidates the
                // whole group.
                if (x <= RADIUS || z <= RADIUS || x >= width - RADIUS - 1
                        || z >= depth - RADIUS - 1) {
                    valid = false;
                }
                for (int direction = 0; direction < 4; direction++) {
                    int neighbor = (z + DZ[direction]) * width + x + DX[direction];
                    Seal other = candidate[neighbor];
                    // Slab seals join only when their intervals overlap; roof seals join any
                    // 4-adjacent roof seal.
                    if (other == null || other.roof() != first.roof()
                            || (!first.roof() && Math.min(other.top(), seal.top())
                            <= Math.max(other.bottom(), seal.bottom()) * 8)
                            || enqueued[neighbor]) {
                        continue;
                    }
                    enqueued[neighbor] = true;
                    queue[tail++] = neighbor;
                }
            }
            // Drops groups with no cave evidence, more than 49 columns, or an extent over 7 on
            // either axis.
            if (!valid || !interior || tail > MAX_AREA
                    || maxX - minX + 1 > MAX_SPAN || maxZ - minZ + 1 > MAX_SPAN) {
                continue;
            }
            if (first.roof()) {
                // Reject the group if a bordering column outside it is missing, or sits level
                // with the column's top but far from the seal.
                for (int i = 0; i < tail && valid; i++) {
                    int index = queue[i];
                    int x = index % width;
                    int z = index / width;
                    for (int direction = 0; direction < 4; direction++) {
                        int neighbor = (z + DZ[direction]) * width + x + DX[direction];
                        if (candidate[neighbor] != null && candidate[neighbor].roof()) {
                            continue;
                        }
                        SurfaceSolver.Surface[] ordinary = terrain[neighbor];
                        if (ordinary.length == 0) {
                            valid = false;
                            break;
                        }
                        // Member top 90, neighbour top 95 and seal 126: the neighbour is level (5)
                        // yet 31 from the seal, so the group fails.
                        if (Math.abs(terrain[index][0].top() - ordinary[0].top()) <= 8
                                && Math.abs(candidate[index].top() - ordinary[0].top()) > 16) {
                            valid = false;
                            break;
                        }
                    }
                }
            }
            if (!valid) {
                continue;
            }
            // Accepted groups are copied whole; rejected ones leave their columns null in planned.
            for (int i = 0; i < tail; i++) {
                planned[queue[i]] = candidate[queue[i]];
            }
        }
        return planned;
    }
}
