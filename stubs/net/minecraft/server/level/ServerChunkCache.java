// Stand-in for Minecraft (written from this mod's callers): a server world's chunk access.
package net.minecraft.server.level;

import net.minecraft.world.level.BlockGetter;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The stand-in world has no generator: its chunks start as air. */
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return null; }

    /** Every chunk of the stand-in world is loaded. */
    public BlockGetter getChunkForLighting(int x, int z) { return level.getChunk(x, z); }
}
