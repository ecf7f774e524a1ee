// Stand-in for Minecraft (written from this mod's callers): biome lookup during generation (a parameter type only).
package net.minecraft.world.level.biome;

public class BiomeManager {
}
