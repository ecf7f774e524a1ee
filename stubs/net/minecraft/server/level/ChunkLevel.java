// Stand-in for Minecraft (written from this mod's callers): chunk ticket levels; FULL is level 33, earlier steps lie further out.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class ChunkLevel {
    private ChunkLevel() { }

    public static int byStatus(ChunkStatus status) { return 33 + ChunkStatus.FULL.getIndex() - status.getIndex(); }
}
