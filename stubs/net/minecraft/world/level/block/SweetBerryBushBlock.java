// Stand-in for Minecraft (written from this mod's callers): a berry bush.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SweetBerryBushBlock extends BushBlock {
    public SweetBerryBushBlock(BlockBehaviour.Properties properties) { super(properties); }
}
