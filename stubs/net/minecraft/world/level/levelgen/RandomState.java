// Stand-in for Minecraft (written from this mod's callers): a generator's noise state (a parameter type only).
package net.minecraft.world.level.levelgen;

public final class RandomState {
}
