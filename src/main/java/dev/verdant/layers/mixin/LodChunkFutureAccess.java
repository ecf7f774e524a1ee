/*
 * An invoker interface on ServerChunkCache. It exposes the method that returns a future for a
 * chunk at a chosen generation status.
 */
package dev.verdant.layers.mixin;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerChunkCache.class)
public interface LodChunkFutureAccess {
    /**
     * x and z are chunk coordinates, and createLoadTicket is forwarded unchanged. The caller gets
     * the future and has to wait on it or chain onto it for the chunk result.
     */
    @Invoker("getChunkFutureMainThread")
    CompletableFuture<ChunkResult<ChunkAccess>> geostep$requestChunk(
            int x, int z, ChunkStatus status, boolean createLoadTicket);
}
