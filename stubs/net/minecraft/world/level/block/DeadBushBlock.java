// Stand-in for Minecraft (written from this mod's callers): a dead bush.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DeadBushBlock extends BushBlock {
    public DeadBushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
