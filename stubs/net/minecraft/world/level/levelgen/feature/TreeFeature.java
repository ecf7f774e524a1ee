// Stand-in for Minecraft (written from this mod's callers): the feature that places a tree.
package net.minecraft.world.level.levelgen.feature;

public class TreeFeature { }
