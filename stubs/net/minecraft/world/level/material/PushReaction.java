// Stand-in for Minecraft (written from this mod's callers): how a piston treats a block.
package net.minecraft.world.level.material;

public enum PushReaction { BLOCK }
