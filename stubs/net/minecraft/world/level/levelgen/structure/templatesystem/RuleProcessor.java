// Stand-in for Minecraft (written from this mod's callers): applies the first matching rule to each template block.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;

public class RuleProcessor extends StructureProcessor {
    private final List<ProcessorRule> rules;

    public RuleProcessor(List<ProcessorRule> rules) { this.rules = List.copyOf(rules); }

    @Override public StructureTemplate.StructureBlockInfo processBlock(LevelReader level, BlockPos offset, BlockPos pos,
            StructureTemplate.StructureBlockInfo raw, StructureTemplate.StructureBlockInfo current, StructurePlaceSettings settings) {
        // Seeds from the packed position; the game seeds with Mth.getSeed, so random outcomes
        // differ.
        RandomSource random = RandomSource.create(current.pos().asLong());
        for (ProcessorRule rule : rules) {
            if (rule.test(current.state(), level.getBlockState(current.pos()), random))
                return new StructureTemplate.StructureBlockInfo(current.pos(), rule.getOutputState(), current.nbt());
        }
        return current;
    }
}
