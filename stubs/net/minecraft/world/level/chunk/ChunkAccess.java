// Stand-in for Minecraft (written from this mod's callers): a chunk's blocks, heightmaps, block entities and attachments.
package net.minecraft.world.level.chunk;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public abstract class ChunkAccess extends AttachmentHolder implements LightChunk {
    protected final ChunkPos chunkPos;
    private final LevelHeightAccessor heightAccessor;
    protected final LevelChunkSection[] sections;
    private final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Set<BlockPos> postProcessing = new HashSet<>();
    /** One biome per 4 by 4 column of the chunk, ignoring height. */
    private final Holder<?>[] biomes = new Holder<?>[16];
    private final ChunkStatus status;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor, Holder<Biome> biome, ChunkStatus status) {
        this.chunkPos = pos;
        this.heightAccessor = heightAccessor;
        this.status = status;
        sections = new LevelChunkSection[heightAccessor.getSectionsCount()];
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(biomes);
        for (Heightmap.Types type : Heightmap.Types.values()) heightmaps.put(type, new Heightmap(this, type));
        java.util.Arrays.fill(biomes, biome);
    }

    public ChunkPos getPos() { return chunkPos; }
    @Override public int getMinBuildHeight() { return heightAccessor.getMinBuildHeight(); }
    @Override public int getMaxBuildHeight() { return heightAccessor.getMaxBuildHeight(); }
    public LevelChunkSection[] getSections() { return sections; }
    public LevelChunkSection getSection(int index) { return sections[index]; }
    public ChunkStatus getPersistedStatus() { return status; }

    /** The bottom y of the highest section holding a block, or the world's bottom when all are air. */
    public int getHighestSectionPosition() {
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].hasOnlyAir()) return getMinBuildHeight() + i * 16;
        }
        return getMinBuildHeight();
    }

    @Override public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        return sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    /**
     * Sets a block and returns the state it replaced, or null when nothing changed. Keeps the
     * heightmaps current and gives an entity block its block entity.
     */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) return null;
        int x = pos.getX() & 15, z = pos.getZ() & 15;
        BlockState old = sections[getSectionIndex(y)].setBlockState(x, y & 15, z, state);
        if (old == state) return null;
        for (Heightmap heightmap : heightmaps.values()) heightmap.update(x, y, z, state);
        if (state.is(old.getBlock()) && blockEntities.get(pos) != null) blockEntities.get(pos).setBlockState(state);
        else if (!state.is(old.getBlock()) || !(state.getBlock() instanceof EntityBlock)) {
            BlockPos key = pos.immutable();
            removeBlockEntity(key);
            if (state.getBlock() instanceof EntityBlock entityBlock) setBlockEntity(entityBlock.newBlockEntity(key, state));
        }
        return old;
    }

    /** The top block's y of the kind in a column given in chunk-local x and z. */
    public int getHeight(Heightmap.Types type, int x, int z) { return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1; }

    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public void setBlockEntity(BlockEntity entity) { blockEntities.put(entity.getBlockPos(), entity); }
    public void removeBlockEntity(BlockPos pos) { blockEntities.remove(pos); }
    public void markPosForPostprocessing(BlockPos pos) { postProcessing.add(pos.immutable()); }

    @SuppressWarnings("unchecked")
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) { return (Holder<Biome>) biomes[(quartZ & 3) * 4 + (quartX & 3)]; }
    /** Sets the biome of a 4 by 4 column given in quarter coordinates. */
    public void setBiome(int quartX, int quartZ, Holder<Biome> biome) { biomes[(quartZ & 3) * 4 + (quartX & 3)] = biome; }
}
