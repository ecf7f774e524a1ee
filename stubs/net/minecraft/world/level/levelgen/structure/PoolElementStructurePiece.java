// Stand-in for Minecraft (written from this mod's callers): a placed piece of a jigsaw structure such as a village.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;

public class PoolElementStructurePiece extends StructurePiece {
    private final StructurePoolElement element;
    private final BoundingBox boundingBox;
    private final int groundLevelDelta;

    public PoolElementStructurePiece(StructurePoolElement element, BoundingBox boundingBox, int groundLevelDelta) {
        this.element = element;
        this.boundingBox = boundingBox;
        this.groundLevelDelta = groundLevelDelta;
    }

    public StructurePoolElement getElement() { return element; }
    @Override public BoundingBox getBoundingBox() { return boundingBox; }
    public int getGroundLevelDelta() { return groundLevelDelta; }

    /** The element's template goes to the box's lowest corner (the stand-in does not rotate pieces). */
    @Override public void postProcess(WorldGenLevel level, StructureManager manager, ChunkGenerator generator, RandomSource random,
            BoundingBox clip, ChunkPos chunk, BlockPos pivot) {
        element.place(level, new BlockPos(boundingBox.minX(), boundingBox.minY(), boundingBox.minZ()), clip);
    }
}
