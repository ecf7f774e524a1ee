// Stand-in for Minecraft (written from this mod's callers): the highest block of a kind per column of a chunk.
package net.minecraft.world.level.levelgen;

import java.util.Arrays;
import java.util.function.Predicate;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final ChunkAccess chunk;
    private final Types type;
    /** Per column (z * 16 + x) the first free y above the top block of the kind. */
    private final int[] heights = new int[256];

    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.type = type;
        Arrays.fill(heights, chunk.getMinBuildHeight());
    }

    public int getFirstAvailable(int x, int z) { return heights[z * 16 + x]; }

    /** The stand-in keeps every heightmap current on each block write, so nothing is left to prime. */
    public static void primeHeightmaps(ChunkAccess chunk, java.util.Set<Types> types) { }

    /** Keeps the column current after the block at local x, y, z became the given state. */
    public void update(int x, int y, int z, BlockState state) {
        int column = z * 16 + x;
        if (type.isOpaque().test(state)) {
            if (y >= heights[column]) heights[column] = y + 1;
        } else if (y == heights[column] - 1) {
            int below = y - 1;
            var cursor = new net.minecraft.core.BlockPos.MutableBlockPos();
            while (below >= chunk.getMinBuildHeight()
                    && !type.isOpaque().test(chunk.getBlockState(cursor.set(chunk.getPos().getMinBlockX() + x, below, chunk.getPos().getMinBlockZ() + z)))) below--;
            heights[column] = below + 1;
        }
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(BlockState::blocksMotion),
        OCEAN_FLOOR(BlockState::blocksMotion),
        MOTION_BLOCKING(state -> state.blocksMotion() || !state.getFluidState().isEmpty()),
        MOTION_BLOCKING_NO_LEAVES(state -> (state.blocksMotion() || !state.getFluidState().isEmpty()) && !state.is(BlockTags.LEAVES));

        private final Predicate<BlockState> opaque;

        Types(Predicate<BlockState> opaque) { this.opaque = opaque; }

        public Predicate<BlockState> isOpaque() { return opaque; }
    }
}
