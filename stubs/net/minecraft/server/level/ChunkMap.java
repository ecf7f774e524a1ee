// Stand-in for Minecraft (written from this mod's callers): a server world's chunk loading; every stand-in chunk is present at once.
package net.minecraft.server.level;

public class ChunkMap {
    /** Nothing waits to be generated in the stand-in world. */
    public void runGenerationTasks() { }
}
