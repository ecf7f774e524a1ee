// Stand-in for Minecraft (written from this mod's callers): what the camera is in, for fog.
package net.minecraft.world.level.material;

public enum FogType { LAVA, WATER, POWDER_SNOW, NONE }
