// Stand-in for Minecraft (written from this mod's callers): what a generation step works with.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator) { }
