// Stand-in for Minecraft (written from this mod's callers): the chunks the server has sent the client.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientChunkCache {
    /** By ChunkPos.asLong; a received chunk is FULL. */
    public final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    /** The received chunk, or null; the client never loads one itself. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) { return chunks.get(ChunkPos.asLong(x, z)); }
}
