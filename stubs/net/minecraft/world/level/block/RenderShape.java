// Stand-in for Minecraft (written from this mod's callers): how a block state is drawn.
package net.minecraft.world.level.block;

public enum RenderShape { INVISIBLE, ENTITYBLOCK_ANIMATED, MODEL }
