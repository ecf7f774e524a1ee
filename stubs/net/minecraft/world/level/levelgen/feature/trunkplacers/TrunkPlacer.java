// Stand-in for Minecraft (written from this mod's callers): places a tree's trunk.
package net.minecraft.world.level.levelgen.feature.trunkplacers;

public abstract class TrunkPlacer { }
