// Stand-in for Minecraft (written from this mod's callers): the chunks around one being generated, as a world.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.util.StaticCache2D;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;

public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final int radius;

    public WorldGenRegion(ServerLevel level, ChunkAccess center, int radius) {
        this.level = level;
        this.center = center;
        this.radius = radius;
    }

    /** The region a step works in: the chunks around the centre as far as the step reads them. */
    public WorldGenRegion(ServerLevel level, StaticCache2D<GenerationChunkHolder> cache, ChunkStep step, ChunkAccess center) {
        this(level, center, step.accumulatedDependencies().size() - 1);
    }

    @Override public ServerLevel getLevel() { return level; }
    public ChunkPos getCenter() { return center.getPos(); }

    /** A chunk of the region; one outside it is refused, as the game does. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean required) {
        // The status argument is ignored: any chunk in range comes straight from the level, while
        // the game also refuses chunks not yet generated to that status.
        if (Math.abs(x - center.getPos().x) > radius || Math.abs(z - center.getPos().z) > radius) {
            if (required) throw new IllegalStateException("Requested chunk unavailable during world generation: " + new ChunkPos(x, z));
            return null;
        }
        return level.getChunk(x, z);
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status) { return getChunk(x, z, status, true); }
    public boolean hasChunk(int x, int z) { return getChunk(x, z, ChunkStatus.EMPTY, false) != null; }
    public ChunkAccess getChunk(int x, int z) { return getChunk(x, z, ChunkStatus.EMPTY, true); }
    public ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    @Override public BlockState getBlockState(BlockPos pos) { return getChunk(pos).getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getChunk(pos).getBlockEntity(pos); }
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) { return setBlock(pos, state, flags, 512); }
    /**
     * flags and recursionLeft are ignored and any in-range position is written; the game also
     * refuses writes outside the step's write radius.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return getChunk(pos).setBlockState(pos, state, false) != null; }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return getChunk(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }
    @Override public boolean isClientSide() { return false; }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }
    /**
     * Ticks go straight to the level here; the game stores ticks scheduled during generation in
     * the chunk's own tick list.
     */
    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { level.scheduleTick(pos, block, delay); }
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { level.scheduleTick(pos, fluid, delay); }
}
