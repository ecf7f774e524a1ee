// Stand-in for Minecraft (written from this mod's callers): what fills new chunks.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
