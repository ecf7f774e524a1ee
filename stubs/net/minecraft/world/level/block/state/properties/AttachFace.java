// Stand-in for Minecraft (written from this mod's callers): AttachFace values.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace { FLOOR, WALL, CEILING }
