// Stand-in for Minecraft (written from this mod's callers): a placed piece of a jigsaw structure such as a village.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece {
    private final StructurePoolElement element;
    private final BoundingBox boundingBox;
    private final int groundLevelDelta;

    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox, int groundLevelDelta) {
        this.element = element;
        this.boundingBox = boundingBox;
        this.groundLevelDelta = groundLevelDelta;
    }

    public StructurePoolElement getElement() { return element; }
    public BoundingBox getBoundingBox() { return boundingBox; }
    public int getGroundLevelDelta() { return groundLevelDelta; }
}
