// Stand-in for Minecraft (written from this mod's callers): one generated structure and its pieces (a mixin target).
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
    private final Structure structure;

    public StructureStart(Structure structure) { this.structure = structure; }

    public Structure getStructure() { return structure; }
}
