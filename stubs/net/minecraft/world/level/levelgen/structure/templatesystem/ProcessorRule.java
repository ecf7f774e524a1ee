// Stand-in for Minecraft (written from this mod's callers): replace a template block that passes one test where the world block passes another.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ProcessorRule {
    private final RuleTest inputPredicate;
    private final RuleTest locPredicate;
    private final BlockState outputState;

    public ProcessorRule(RuleTest inputPredicate, RuleTest locPredicate, BlockState outputState) {
        this.inputPredicate = inputPredicate;
        this.locPredicate = locPredicate;
        this.outputState = outputState;
    }

    public boolean test(BlockState input, BlockState location, RandomSource random) {
        return inputPredicate.test(input, random) && locPredicate.test(location, random);
    }

    public BlockState getOutputState() { return outputState; }
}
