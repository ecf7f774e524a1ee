// Stand-in for Minecraft (written from this mod's callers): a jigsaw pool; only its projection kinds are used.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructureTemplatePool {
    public enum Projection { RIGID, TERRAIN_MATCHING }
}
