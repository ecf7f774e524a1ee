// Stand-in for Minecraft (written from this mod's callers): the work of each generation step (a mixin target only; the stand-in runs no steps).
package net.minecraft.world.level.chunk.status;

public final class ChunkStatusTasks {
    private ChunkStatusTasks() { }
}
