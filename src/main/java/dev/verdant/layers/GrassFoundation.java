package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The ground a grass cap stands on: a grass block right under it and two dirt blocks below that,
 * as under natural grass.
 */
public final class GrassFoundation {
    private GrassFoundation() {
    }

    public static void generate(ChunkAccess chunk, BlockPos cap) {
        for (int depth = 1; depth <= 3; depth++) {
            BlockPos pos = cap.below(depth);
            // Containers and other block entities in the way are kept, e.g. a chest two blocks down.
            if (chunk.getBlockState(pos).hasBlockEntity()) continue;
            chunk.setBlockState(pos, (depth == 1 ? Blocks.GRASS_BLOCK : Blocks.DIRT).defaultBlockState(), false);
        }
    }
}
