// Stand-in for Minecraft (written from this mod's callers): the upgrade of an old world's chunk below y 0 (a return type only).
package net.minecraft.world.level.levelgen;

public final class BelowZeroRetrogen {
}
