// Stand-in for Minecraft (written from this mod's callers): the sweep of block collision shapes along a box; only its type is named.
package net.minecraft.world.level;

public class BlockCollisions {
}
