package dev.verdant.layers;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** The last coverage pass: caps the terrain that grading and the pending caps left exposed. */
public final class TerrainCoverage {
    private TerrainCoverage() {
    }

    /**
     * Caps each column's top terrain block, skipping the given positions (packed with
     * BlockPos.asLong). Structure terrain is not checked again here: the caller already put it in
     * the set.
     */
    static void finishExposedSurfaces(ChunkAccess chunk, Set<Long> protectedPositions) {
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // OCEAN_FLOOR_WG passes through water, so river and sea beds are capped too.
                BlockPos top = new BlockPos(chunk.getPos().getMinBlockX() + x,
                        chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z), chunk.getPos().getMinBlockZ() + z);
                if (!protectedPositions.contains(top.asLong())) TerrainSmoothing.finishCoverageColumn(chunk, top, false);
            }
        }
    }

    /**
     * Whether a cap may sit under this block: air, source water, or the water plants that stand in
     * source water.
     */
    static boolean openAbove(BlockState state) {
        if (state.isAir() || state.is(Blocks.SEAGRASS) || state.is(Blocks.KELP) || state.is(Blocks.KELP_PLANT)) return true;
        return state.is(Blocks.WATER) && state.getFluidState().isSource();
    }
}
