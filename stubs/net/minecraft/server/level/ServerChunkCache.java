// Stand-in for Minecraft (written from this mod's callers): a server world's chunk access.
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;
    public final ChunkMap chunkMap = new ChunkMap();
    /** The region tickets held, as type, position, distance and value. */
    public final List<List<Object>> regionTickets = new CopyOnWriteArrayList<>();

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The stand-in world has no generator: its chunks start as air. */
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return null; }

    /** Every chunk of the stand-in world is loaded. */
    public LightChunk getChunkForLighting(int x, int z) { return level.getChunk(x, z); }

    /** Every chunk of the stand-in world is present at every status. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFutureMainThread(int x, int z, ChunkStatus status, boolean createLoadTicket) {
        return CompletableFuture.completedFuture(ChunkResult.of(level.getChunk(x, z)));
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { regionTickets.add(List.of(type, pos, distance, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) { regionTickets.remove(List.of(type, pos, distance, value)); }
}
