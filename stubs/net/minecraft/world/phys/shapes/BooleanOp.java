// Stand-in for Minecraft (written from this mod's callers): boolean shape operations.
package net.minecraft.world.phys.shapes;

public enum BooleanOp { AND, OR, ONLY_FIRST, ONLY_SECOND, NOT_SAME }
