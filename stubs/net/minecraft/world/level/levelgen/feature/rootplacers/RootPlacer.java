// Stand-in for Minecraft (written from this mod's callers): places a tree's roots.
package net.minecraft.world.level.levelgen.feature.rootplacers;

public abstract class RootPlacer { }
