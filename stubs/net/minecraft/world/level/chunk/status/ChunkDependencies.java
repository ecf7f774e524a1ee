// Stand-in for Minecraft (written from this mod's callers): the status a step needs at each chunk distance.
package net.minecraft.world.level.chunk.status;

import java.util.List;

public final class ChunkDependencies {
    private final List<ChunkStatus> byRadius;

    public ChunkDependencies(List<ChunkStatus> byRadius) { this.byRadius = List.copyOf(byRadius); }

    /** One more than the largest distance with a need. */
    public int size() { return byRadius.size(); }
    public ChunkStatus get(int radius) { return byRadius.get(radius); }
}
