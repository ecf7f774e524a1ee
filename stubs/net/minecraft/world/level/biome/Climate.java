// Stand-in for Minecraft (written from this mod's callers): climate sampling for biome lookup (a parameter type only).
package net.minecraft.world.level.biome;

public final class Climate {
    public static final class Sampler { }
}
