// Stand-in for Minecraft (written from this mod's callers): one template of a jigsaw pool.
package net.minecraft.world.level.levelgen.structure.pools;

public class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;

    public StructurePoolElement(StructureTemplatePool.Projection projection) { this.projection = projection; }

    public StructureTemplatePool.Projection getProjection() { return projection; }
}
