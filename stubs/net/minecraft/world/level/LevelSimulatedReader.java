// Stand-in for Minecraft (written from this mod's callers): the world as world-generation features read it.
package net.minecraft.world.level;

public interface LevelSimulatedReader { }
