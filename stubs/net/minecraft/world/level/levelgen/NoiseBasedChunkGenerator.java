// Stand-in for Minecraft (written from this mod's callers): the noise generator of the Overworld (a mixin target; the stand-in generates nothing).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
}
