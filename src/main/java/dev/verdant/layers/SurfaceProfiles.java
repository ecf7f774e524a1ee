/*
 * Scans a chunk once into a flat integer profile of every exposed surface in each of its 256
 * columns, and decodes that profile back into per-column surface arrays. capture walks each column
 * from the top of the highest section downward. It writes column offsets into the first 257 slots
 * and appends five ints per surface. column reads one slice back, and Index keeps the decoded
 * columns of the most recently seen profile list. editable decides which blocks a surface may
 * reshape, and the reconstruction code also uses it. The two counters accumulate total capture
 * time and the number of captures.
 */
package dev.verdant.layers;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

final class SurfaceProfiles {
    /**
     * Running totals updated at the end of every capture; LongAdder lets concurrent captures add
     * without locking.
     */
    static final LongAdder CAPTURE_NANOS = new LongAdder();
    static final LongAdder CAPTURES = new LongAdder();

    private SurfaceProfiles() {
    }

    // Caches the decoded columns of the most recently seen profile list.
    static final class Index {
        /**
         * Pairs a list with its decoded columns, so one volatile write publishes both together and
         * a reader never sees columns matched to the wrong list.
         */
        private record Decoded(List<Integer> source, SurfaceSolver.Surface[][] columns) {
        }

        private volatile Decoded cached;

        /**
         * Lock-free fast path: a hit needs the very same list instance (==), not an equal one, so
         * a different list misses and goes to decode.
         */
        SurfaceSolver.Surface[][] all(List<Integer> data) {
            Decoded current = cached;
            return current != null && current.source == data ? current.columns : decode(data);
        }

        /**
         * Synchronized so concurrent misses decode once; the re-check returns early for a thread
         * that waited while another decoded this list. All 256 columns are decoded eagerly, so a
         * malformed profile throws here whichever column was asked for.
         */
        private synchronized SurfaceSolver.Surface[][] decode(List<Integer> data) {
            Decoded current = cached;
            if (current != null && current.source == data)
                return current.columns;
            SurfaceSolver.Surface[][] decoded = new SurfaceSolver.Surface[256][];
            for (int i = 0; i < 256; i++)
                decoded[i] = column(data, i);
            cached = new Decoded(data, decoded);
            return decoded;
        }

        SurfaceSolver.Surface[] get(List<Integer> data, int column) {
            return all(data)[column];
        }
    }

    // Layout: 257 offsets (one per column plus the end), then five ints per surface.
    static List<Integer> capture(ChunkAccess chunk) {
        long began = System.nanoTime();
        PackedInts.Builder data = new PackedInts.Builder(1024);
        // Zero placeholders for the 257 offsets; each column's slot is overwritten with the
        // current size just before its surfaces are appended, so column i spans offset[i] to
        // offset[i + 1].
        for (int n = 0; n < 257; n++)
            data.add(0);
        List<Integer> original = chunk.getData(VerdantLayers.ORIGINAL_HEIGHTS);
        int min = chunk.getMinBuildHeight();
        int max = chunk.getMaxBuildHeight();
        LevelChunkSection[] sections = chunk.getSections();
        // Per-section palette summaries: closed means air and fluids are ruled out, natural means
        // closed and every state is editable, air means the section holds only air.
        boolean[] closed = new boolean[sections.length];
        boolean[] natural = new boolean[sections.length];
        boolean[] air = new boolean[sections.length];
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            air[i] = section.hasOnlyAir();
            closed[i] = !air[i]
                    && !section.getStates().maybeHas(state -> state.isAir() || !state.getFluidState().isEmpty());
            natural[i] = closed[i] && !section.getStates().maybeHas(state -> !editable(state));
        }
        int highest = chunk.getHighestSectionPosition() + 15;
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                // Same indexing as column and the callers: x=2, z=1 gives 18.
                int column = z * 16 + x;
                data.set(column, data.size());
                // ceiling is the y of the nearest block above that is neither air nor a water
                // source, or max under open sky; waterTop is one above the highest source block of
                // the current water body.
                int ceiling = max;
                int waterTop = Integer.MIN_VALUE;
                BlockState above = Blocks.AIR.defaultBlockState();
                // The loop stops above min + 4, so blocks at min + 4 and below are never reported
                // as surfaces.
                for (int y = highest; y > min + 4; y--) {
                    BlockState state = sections[chunk.getSectionIndex(y)].getBlockState(x, y & 15, z);
                    boolean open = state.isAir() || state.is(Blocks.WATER) && state.getFluidState().isSource();
                    if (state.isAir())
                        waterTop = Integer.MIN_VALUE;
                    else if (state.is(Blocks.WATER) && state.getFluidState().isSource()
                            && (!above.is(Blocks.WATER) || !above.getFluidState().isSource()))
                        waterTop = y + 1;
                    boolean editable = editable(state);
                    // A surface is a solid, fluid-free block whose upper neighbour is air or a
                    // water source.
                    if (!state.isAir() && state.getFluidState().isEmpty()
                            && (above.isAir() || above.is(Blocks.WATER) && above.getFluidState().isSource())) {
                        int bottom = y;
                        // bottom sinks through editable blocks, at most 64 below the surface and
                        // never below min + 4; a non-editable surface block keeps bottom == y.
                        int limit = Math.max(min + 4, y - 64);
                        while (editable && bottom > limit) {
                            int sectionIndex = chunk.getSectionIndex(bottom - 1);
                            // Natural sections skip per-block checks: bottom 70 tests block 69, in
                            // the section based at 64, and jumps straight to 64, clamped to limit.
                            if (natural[sectionIndex]) {
                                bottom = Math.max(limit, Math.floorDiv(bottom - 1, 16) * 16);
                                continue;
                            }
                            if (!editable(sections[sectionIndex].getBlockState(x, (bottom - 1) & 15, z)))
                                break;
                            bottom--;
                        }
                        int water = above.is(Blocks.WATER) ? waterTop : Integer.MIN_VALUE;
                        int flags = ceiling < max ? SurfaceSolver.INTERIOR : 0;
                        if (!editable)
                            flags |= SurfaceSolver.FIXED;
                        // CARVED marks a sky-open surface lower than the height stored for this
                        // column in ORIGINAL_HEIGHTS.
                        if (original.size() == 256 && y + 1 < original.get(column) && ceiling == max)
                            flags |= SurfaceSolver.CARVED;
                        if (y - bottom < 3)
                            flags |= SurfaceSolver.FRAGILE;
                        // top is stored in eighths at the block's top face: a surface block at
                        // y=63 stores 512, and readers recover the block with floorDiv(top - 1,
                        // 8). bottom, ceiling and water stay in whole blocks.
                        data.add((y + 1) * 8);
                        data.add(bottom);
                        data.add(ceiling);
                        data.add(water);
                        data.add(flags);
                    }
                    // Updated after the surface check, so the surface just recorded sees the
                    // ceiling above it, not itself.
                    if (!open)
                        ceiling = y;
                    above = state;
                    // Skip whole sections that are fully solid or fully air.
                    if ((y & 15) == 15) {
                        int index = chunk.getSectionIndex(y);
                        // A closed section cannot hold a surface below its top block. The loop's
                        // y-- then lands on the top of the section below, with this section's
                        // bottom block as both the neighbour above and the new ceiling.
                        if (closed[index]) {
                            y -= 15;
                            above = sections[index].getBlockState(x, 0, z);
                            ceiling = y;
                            waterTop = Integer.MIN_VALUE;
                        } else if (air[index]) {
                            y -= 15;
                            above = Blocks.AIR.defaultBlockState();
                            waterTop = Integer.MIN_VALUE;
                        }
                    }
                }
            }
        data.set(256, data.size());
        PackedInts packed = data.build();
        long elapsed = System.nanoTime() - began;
        CAPTURE_NANOS.add(elapsed);
        GenerationMetrics.CAPTURE.record(elapsed);
        CAPTURES.increment();
        return packed;
    }

    static boolean editable(BlockState state) {
        if (state.hasBlockEntity() || !state.getFluidState().isEmpty())
            return false;
        var material = TerrainSmoothing.material(state);
        return material != null && !material.equals("farmland") && !material.equals("dirt_path")
                && !material.equals("magma_block") && !material.equals("ice") && !material.equals("packed_ice")
                && !material.equals("blue_ice");
    }

    static SurfaceSolver.Surface[] column(List<Integer> data, int index) {
        // A missing or short profile yields no surfaces instead of an error.
        if (data.size() < 257)
            return new SurfaceSolver.Surface[0];
        int start = PackedInts.at(data, index);
        int end = PackedInts.at(data, index + 1);
        // Offsets must point past the header, be ordered, stay inside the list and cover whole
        // five-int records.
        if (start < 257 || end < start || end > data.size() || ((end - start) % 5) != 0)
            throw new IllegalStateException("Invalid surface profile");
        SurfaceSolver.Surface[] result = new SurfaceSolver.Surface[(end - start) / 5];
        for (int j = 0; j < result.length; j++) {
            int i = start + j * 5;
            result[j] = new SurfaceSolver.Surface(PackedInts.at(data, i), PackedInts.at(data, i + 1),
                    PackedInts.at(data, i + 2), PackedInts.at(data, i + 3), PackedInts.at(data, i + 4));
        }
        return result;
    }
}
