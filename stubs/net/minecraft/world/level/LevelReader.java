// Stand-in for Minecraft (written from this mod's callers): read access to a world.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockAndTintGetter {
    Holder<Biome> getBiome(BlockPos pos);
    /** The first free height above the column's top block of the kind. */
    int getHeight(Heightmap.Types type, int x, int z);
    boolean isClientSide();
    net.minecraft.world.level.chunk.ChunkAccess getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean required);
    ChunkAccess getChunk(int x, int z);

    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
