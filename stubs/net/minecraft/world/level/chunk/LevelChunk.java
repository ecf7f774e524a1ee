// Stand-in for Minecraft (written from this mod's callers): a chunk that belongs to a loaded world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, level.defaultBiome(), ChunkStatus.FULL);
        this.level = level;
    }

    public Level getLevel() { return level; }

    @Override public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(level);
        super.setBlockEntity(entity);
    }
}
