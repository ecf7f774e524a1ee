// Stand-in for Minecraft (written from this mod's callers): the generation stages (a parameter type only).
package net.minecraft.world.level.levelgen;

public final class GenerationStep {
    public enum Carving { AIR, LIQUID }
}
