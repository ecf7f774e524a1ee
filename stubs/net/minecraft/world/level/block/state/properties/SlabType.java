// Stand-in for Minecraft (written from this mod's callers): SlabType values.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
