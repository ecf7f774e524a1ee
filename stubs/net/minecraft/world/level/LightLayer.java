// Stand-in for Minecraft (written from this mod's callers): the two kinds of light.
package net.minecraft.world.level;

public enum LightLayer { SKY, BLOCK }
