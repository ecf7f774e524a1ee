// Stand-in for Minecraft (written from this mod's callers): a chunk still being generated.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.BelowZeroRetrogen;

public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, LevelHeightAccessor heightAccessor, Holder<Biome> biome) {
        super(pos, heightAccessor, biome, ChunkStatus.EMPTY);
    }

    /** No chunk of the stand-in comes from an older world, so none is upgraded below y 0. */
    public BelowZeroRetrogen getBelowZeroRetrogen() { return null; }
}
