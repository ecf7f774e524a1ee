/*
 * Fills the vent seals planned for the centre chunk with blocks drawn from the material of each
 * seal's source column. apply maps a seal's source index in the 48-wide grid back to world
 * coordinates, reads that chunk's carved materials and calls fill. After a successful fill it
 * drops pending surfaces the seal buried and records the seal. For a roof, it also queues a new
 * surface and cap. The placed (column, bottom, top) triples are stored on the chunk, and the
 * counters track time, roofs, pockets and blocks.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class SurfaceSealing {
    static final LongAdder NANOS = new LongAdder();
    static final LongAdder ROOFS = new LongAdder();
    static final LongAdder POCKETS = new LongAdder();
    static final LongAdder BLOCKS = new LongAdder();

    private SurfaceSealing() {
    }

    static void apply(WorldGenRegion region, ChunkAccess chunk, SurfaceVentFilter.Seal[] seals, int width, int halo,
            List<Integer> pending, List<Integer> highest, Set<Long> protectedTerrain) {
        long began = System.nanoTime();
        List<Integer> placed = new ArrayList<>();
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                // Seals use the reconstruction's 48-wide grid, offset by the halo.
                SurfaceVentFilter.Seal seal = seals[(z + halo) * width + x + halo];
                if (seal == null) {
                    continue;
                }
                // Source 783 is grid x 15, z 16, which maps to world minX - 1, minZ.
                int sourceX = minX + seal.source() % width - halo;
                int sourceZ = minZ + seal.source() / width - halo;
                ChunkAccess source = region.getChunk(Math.floorDiv(sourceX, 16), Math.floorDiv(sourceZ, 16),
                        ChunkStatus.CARVERS);
                List<String> materials = source.getData(VerdantLayers.CARVED_MATERIALS);
                // Sources without a full 256-entry material list leave the seal unfilled.
                if (materials.size() != 256) {
                    continue;
                }
                String material = materials.get(Math.floorMod(sourceZ, 16) * 16 + Math.floorMod(sourceX, 16));
                if (!fill(chunk, x, z, seal, material, protectedTerrain)) {
                    continue;
                }
                // Only a successful fill alters pending, placed and highest.
                removeBuried(pending, z * 16 + x, seal);
                placed.add(z * 16 + x);
                placed.add(seal.bottom());
                placed.add(seal.top());
                // A roof exposes a new surface at the seal top, so it is queued as pending and
                // overwrites the column's cap.
                if (seal.roof()) {
                    pending.add(z * 16 + x);
                    pending.add(seal.top());
                    highest.set(z * 16 + x, seal.top());
                    ROOFS.increment();
                } else {
                    POCKETS.increment();
                }
            }
        chunk.setData(VerdantLayers.SEALED_SURFACES, PackedInts.copyOf(placed));
        NANOS.add(System.nanoTime() - began);
    }

    // Drops pending surface entries of the column that the seal now covers.
    static void removeBuried(List<Integer> pending, int column, SurfaceVentFilter.Seal seal) {
        // Seal top is in eighths and bottom in whole blocks; top becomes the highest filled block.
        int top = Math.floorDiv(seal.top() - 1, 8);
        // Walks the (column, target) pairs from the end so removals never shift pairs not yet
        // visited, removing the target before the column so index i stays valid.
        for (int i = pending.size() - 2; i >= 0; i -= 2) {
            // above is the block just over a pending surface, and the pair is buried when that
            // block falls inside the seal: target 512 gives above 64, covered by a seal from 64 to
            // top 520 (block 64).
            int above = Math.floorDiv(pending.get(i + 1) - 1, 8) + 1;
            if (pending.get(i) == column && above >= seal.bottom() && above <= top) {
                pending.remove(i + 1);
                pending.remove(i);
            }
        }
    }

    static boolean fill(ChunkAccess chunk, int x, int z, SurfaceVentFilter.Seal seal, String material,
            Set<Long> protectedTerrain) {
        // Materials without a base block, and the tilled, path, icy and magma materials, are never
        // used as fill.
        if (!VerdantLayers.BASE_BLOCKS.containsKey(material) || material.equals("farmland")
                || material.equals("dirt_path") || material.contains("ice") || material.equals("magma_block")) {
            return false;
        }
        int top = Math.floorDiv(seal.top() - 1, 8);
        var pos = new BlockPos.MutableBlockPos();
        // Every block from bottom to top must be air, unprotected and within build limits, and the
        // block above must hold no fluid; otherwise nothing is placed.
        boolean valid = seal.bottom() <= top && seal.bottom() >= chunk.getMinBuildHeight() + 4
                && top < chunk.getMaxBuildHeight() - 1;
        for (int y = seal.bottom(); valid && y <= top; y++) {
            pos.set(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
            valid = chunk.getBlockState(pos).isAir()
                    && !protectedTerrain.contains(pos.asLong());
        }
        if (!valid || !chunk.getFluidState(new BlockPos(chunk.getPos().getMinBlockX() + x, top + 1,
                chunk.getPos().getMinBlockZ() + z)).isEmpty()) {
            return false;
        }
        BlockState cap = VerdantLayers.BASE_BLOCKS.get(material).defaultBlockState();
        for (int y = seal.bottom(); y <= top; y++) {
            BlockState fill = cap;
            // The top block of a roof keeps the surface material itself.
            if (!seal.roof() || y < top) {
                // Grass-like materials fill with dirt and loose ones with stone; any other
                // material uses its base block.
                if (material.equals("grass") || material.equals("podzol")
                        || material.equals("mycelium") || material.equals("rooted_dirt")
                        || material.equals("coarse_dirt")) {
                    fill = Blocks.DIRT.defaultBlockState();
                } else if (material.equals("snow") || material.equals("sand") || material.equals("red_sand")
                        || material.equals("gravel")) {
                    fill = Blocks.STONE.defaultBlockState();
                }
            }
            chunk.setBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, y,
                    chunk.getPos().getMinBlockZ() + z), fill, false);
            BLOCKS.increment();
        }
        return true;
    }
}
