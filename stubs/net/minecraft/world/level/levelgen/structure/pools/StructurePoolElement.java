// Stand-in for Minecraft (written from this mod's callers): one template of a jigsaw pool.
package net.minecraft.world.level.levelgen.structure.pools;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class StructurePoolElement {
    private final StructureTemplatePool.Projection projection;
    private final List<StructureTemplate.StructureBlockInfo> blocks;

    public StructurePoolElement(StructureTemplatePool.Projection projection) { this(projection, List.of()); }

    /** blocks hold positions relative to the template's origin. */
    public StructurePoolElement(StructureTemplatePool.Projection projection, List<StructureTemplate.StructureBlockInfo> blocks) {
        this.projection = projection;
        this.blocks = List.copyOf(blocks);
    }

    public StructureTemplatePool.Projection getProjection() { return projection; }

    /** Sets the template's blocks with its origin at position, those inside clip only (no processors run here). */
    public void place(WorldGenLevel level, BlockPos position, BoundingBox clip) {
        for (StructureTemplate.StructureBlockInfo block : blocks) {
            BlockPos pos = position.offset(block.pos());
            if (clip.isInside(pos)) level.setBlock(pos, block.state(), Block.UPDATE_CLIENTS);
        }
    }
}
