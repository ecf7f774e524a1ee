// Stand-in for Minecraft (written from this mod's callers): a chunk in generation (a type argument only).
package net.minecraft.server.level;

public abstract class GenerationChunkHolder {
}
