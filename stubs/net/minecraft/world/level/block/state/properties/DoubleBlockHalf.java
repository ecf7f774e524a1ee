// Stand-in for Minecraft (written from this mod's callers): DoubleBlockHalf values.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
