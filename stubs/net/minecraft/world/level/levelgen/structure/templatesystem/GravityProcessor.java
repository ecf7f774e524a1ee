// Stand-in for Minecraft (written from this mod's callers): moves each template block to the terrain surface plus an offset.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.levelgen.Heightmap;

public class GravityProcessor extends StructureProcessor {
    private final Heightmap.Types heightmap;
    private final int offset;

    public GravityProcessor(Heightmap.Types heightmap, int offset) {
        this.heightmap = heightmap;
        this.offset = offset;
    }

    @Override public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos origin, BlockPos pos,
            StructureTemplate.StructureBlockInfo raw, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        // Drops the template block's own y; the game adds it to surface plus offset.
        int y = level.getHeight(heightmap, current.pos().getX(), current.pos().getZ()) + offset;
        return new StructureTemplate.StructureBlockInfo(current.pos().atY(y), current.state(), current.nbt());
    }
}
