// Stand-in for Minecraft (written from this mod's callers): one 16-block-tall part of a chunk.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states = new PalettedContainer<>(Blocks.AIR.defaultBlockState());
    private int nonAir;
    /** Its chunk's biomes, one per 4 by 4 column. */
    private final Holder<?>[] biomes;

    public LevelChunkSection(Holder<?>[] biomes) { this.biomes = biomes; }

    public BlockState getBlockState(int x, int y, int z) { return states.get(x, y, z); }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = states.getAndSet(x, y, z, state);
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    /**
     * This stub ignores y and reads the chunk's one biome per 4 by 4 column, unlike Minecraft,
     * where each section keeps its own 4x4x4 biome container.
     */
    @SuppressWarnings("unchecked")
    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return (Holder<Biome>) biomes[(z & 3) * 4 + (x & 3)]; }
    public boolean hasOnlyAir() { return nonAir == 0; }
    public PalettedContainer<BlockState> getStates() { return states; }
}
