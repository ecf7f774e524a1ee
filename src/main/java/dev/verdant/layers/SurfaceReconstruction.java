/*
 * Reshapes the surfaces of one chunk from the profiles of its 3x3 chunk neighbourhood. apply
 * gathers a 48x48 grid of decoded columns (the chunk plus a 16-block halo), plans vent seals and
 * solves target heights over that whole grid. It then validates targets for the centre 16x16
 * columns only. Accepted edits are graded into the chunk and sealing runs next. Finally, the
 * pending surface list and cap list are stored on the chunk. valid holds the per-surface rules
 * deciding whether a target may be applied.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class SurfaceReconstruction {
    static final LongAdder CHUNKS = new LongAdder();
    static final LongAdder NODES = new LongAdder();
    static final LongAdder NANOS = new LongAdder();
    static final LongAdder REJECTED = new LongAdder();

    private SurfaceReconstruction() {
    }

    static void apply(WorldGenRegion region, ChunkAccess chunk) {
        if (!LayerConfig.ENABLED.get() || !region.getLevel().dimension().equals(Level.OVERWORLD))
            return;
        long start = System.nanoTime();
        // halo 16 gives width 48; dz and dx run from floorDiv(-16, 16) = -1 to floorDiv(31, 16) =
        // 1, so the 3x3 neighbouring chunks are read.
        int halo = 16;
        int width = 16 + halo * 2;
        long phase = start;
        SurfaceSolver.Surface[][] columns = new SurfaceSolver.Surface[width * width][];
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int dz = Math.floorDiv(-halo, 16); dz <= Math.floorDiv(15 + halo, 16); dz++) {
            for (int dx = Math.floorDiv(-halo, 16); dx <= Math.floorDiv(15 + halo, 16); dx++) {
                ChunkAccess neighbor = region.getChunk(chunk.getPos().x + dx, chunk.getPos().z + dz,
                        ChunkStatus.CARVERS);
                List<Integer> profile = neighbor.getData(VerdantLayers.SURFACE_PROFILES);
                SurfaceSolver.Surface[][] decoded = neighbor.getData(VerdantLayers.SURFACE_INDEX).all(profile);
                // Each neighbour's overlap lands at (z + halo) * width + x + halo: local x=-1, z=0
                // becomes index 783, taken from column 15 of the neighbour at dx=-1.
                for (int z = Math.max(-halo, dz * 16); z < Math.min(16 + halo, dz * 16 + 16); z++)
                    for (int x = Math.max(-halo, dx * 16); x < Math.min(16 + halo, dx * 16 + 16); x++)
                        columns[(z + halo) * width + x + halo] = decoded[Math.floorMod(z, 16) * 16
                                + Math.floorMod(x, 16)];
            }
        }
        GenerationMetrics.PREPARE.record(System.nanoTime() - phase);
        phase = System.nanoTime();
        SurfaceVentFilter.Seal[] seals = SurfaceVentFilter.plan(columns, width, width);
        // The first limit is the smaller configured change; the second is TERRACE_RISE - 1, never
        // below 2.
        SurfaceSolver.Result solved = SurfaceSolver.solve(columns, width, width,
                Math.min(LayerConfig.TERRACE_CHANGE.get(), LayerConfig.SURFACE_CHANGE.get()),
                Math.max(2, LayerConfig.TERRACE_RISE.get() - 1));
        GenerationMetrics.SOLVE.record(System.nanoTime() - phase);
        phase = System.nanoTime();
        List<Integer> pending = new ArrayList<>();
        List<Integer> highest = new ArrayList<>(Collections.nCopies(256, Integer.MIN_VALUE));
        Set<Long> protectedTerrain = new HashSet<>(chunk.getData(VerdantLayers.STRUCTURE_TERRAIN));
        List<Integer> carved = chunk.getData(VerdantLayers.CARVED_HEIGHTS);
        record Edit(BlockPos position, int target, String material, int water) {
        }
        List<Edit> edits = new ArrayList<>();
        // Only centre columns are edited; halo columns just inform the solve and seal plan.
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int c = (z + halo) * width + x + halo;
                for (int j = 0; j < columns[c].length; j++) {
                    SurfaceSolver.Surface s = columns[c][j];
                    int target = solved.heights()[c][j];
                    // Seals override the solver: beside a pocket the second surface keeps its
                    // current top, while under a roof the first surface keeps its top only if the
                    // seal starts exactly there, otherwise it drops one eighth, such as 512 to
                    // 511.
                    if (seals[c] != null) {
                        if (!seals[c].roof() && j == 1)
                            target = s.top();
                        if (seals[c].roof() && j == 0)
                            target = seals[c].bottom() * 8 == s.top() ? s.top() : s.top() - 1;
                    }
                    // Fixed surfaces, and underwater ones while UNDERWATER is off, are skipped
                    // without counting as rejected.
                    if ((s.flags() & SurfaceSolver.FIXED) != 0
                            || s.water() != Integer.MIN_VALUE && !LayerConfig.UNDERWATER.get())
                        continue;
                    // The block whose top face is s.top(): top 512 gives y 63.
                    BlockPos p = new BlockPos(minX + x, Math.floorDiv(s.top() - 1, 8), minZ + z);
                    var material = TerrainSmoothing.material(chunk.getBlockState(p));
                    if (material == null || !valid(chunk, p, target, s, protectedTerrain)) {
                        REJECTED.increment();
                        continue;
                    }
                    edits.add(new Edit(p, target, material, s.water()));
                    // A cap is recorded only for the first surface and only when it sits at the
                    // column's carved height.
                    if (j == 0 && carved.size() == 256 && s.top() == carved.get(z * 16 + x))
                        highest.set(z * 16 + x, target);
                }
            }
        GenerationMetrics.VALIDATE.record(System.nanoTime() - phase);
        phase = System.nanoTime();
        // Grading starts after every surface is validated, so all checks read the chunk before any
        // edit.
        for (Edit edit : edits) {
            // Grading is skipped when the target stays in the same block, unless that block lies
            // just below the water top; every edit is still queued in pending as a (column,
            // target) pair.
            boolean sameBlock = Math.floorDiv(edit.target - 1, 8) == edit.position.getY();
            boolean shallow = edit.water != Integer.MIN_VALUE
                    && edit.position.getY() == edit.water - 1;
            if (!sameBlock || shallow)
                TerrainSmoothing.gradeColumn(chunk, edit.position, edit.target, edit.material,
                        edit.water, true);
            pending.add(Math.floorMod(edit.position.getZ(), 16) * 16
                    + Math.floorMod(edit.position.getX(), 16));
            pending.add(edit.target);
        }
        // Sealing must follow pending being filled, because it removes pending entries a seal
        // buries and appends roof entries and caps.
        SurfaceSealing.apply(region, chunk, seals, width, halo, pending, highest, protectedTerrain);
        chunk.setData(VerdantLayers.PENDING_CAPS, PackedInts.copyOf(highest));
        chunk.setData(VerdantLayers.PENDING_SURFACES, PackedInts.copyOf(pending));
        GenerationMetrics.COMMIT.record(System.nanoTime() - phase);
        CHUNKS.increment();
        NODES.add(solved.nodes());
        NANOS.add(System.nanoTime() - start);
    }

    /**
     * A target is accepted only if several conditions hold. The new top block must lie in [min +
     * 4, max - 1). The old block must be editable, with air or a water source above it. A dry
     * surface may rise only under open sky and when it is not interior, carved or fragile. Every
     * block between the old and new y must be unprotected, editable at or below the old top and
     * open above it.
     */
    static boolean valid(ChunkAccess chunk, BlockPos old, int target, SurfaceSolver.Surface surface,
            Set<Long> protectedTerrain) {
        int newY = Math.floorDiv(target - 1, 8);
        if (newY < chunk.getMinBuildHeight() + 4 || newY >= chunk.getMaxBuildHeight() - 1)
            return false;
        if (!SurfaceProfiles.editable(chunk.getBlockState(old))
                || !(chunk.getBlockState(old.above()).isAir()
                || chunk.getBlockState(old.above()).is(Blocks.WATER) && chunk.getBlockState(old.above()).getFluidState().isSource()))
            return false;
        if (surface.water() == Integer.MIN_VALUE && target > surface.top()
                && ((surface.flags() & (SurfaceSolver.INTERIOR | SurfaceSolver.CARVED | SurfaceSolver.FRAGILE)) != 0
                        || surface.ceiling() < chunk.getMaxBuildHeight()))
            return false;
        for (int y = Math.min(newY, old.getY()); y <= Math.max(newY, old.getY()); y++) {
            BlockPos p = old.atY(y);
            if (protectedTerrain.contains(p.asLong()))
                return false;
            BlockState state = chunk.getBlockState(p);
            if (y <= old.getY() ? !SurfaceProfiles.editable(state) : !state.isAir() && (surface.water() == Integer.MIN_VALUE
                    || !state.is(Blocks.WATER) || !state.getFluidState().isSource()))
                return false;
        }
        // The target must stay no lower than three blocks above bottom, or the full depth if
        // thinner, minus one eighth: bottom 60 and top 512 give 480 + 24 - 1 = 503. Underwater
        // targets must also stay below the water top face, water * 8.
        int retained = surface.bottom() * 8
                + Math.min(24, surface.top() - surface.bottom() * 8) - 1;
        return target >= retained
                && (surface.water() == Integer.MIN_VALUE || target < surface.water() * 8);
    }
}
