// Stand-in for Minecraft (written from this mod's callers): structure access during generation (a parameter type only).
package net.minecraft.world.level;

public class StructureManager {
}
