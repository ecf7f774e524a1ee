// Stand-in for Minecraft (written from this mod's callers): a server world's chunk access.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LightChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) { this.level = level; }

    /** Every chunk of the stand-in world is loaded. */
    public LightChunk getChunkForLighting(int x, int z) { return level.getChunk(x, z); }
}
