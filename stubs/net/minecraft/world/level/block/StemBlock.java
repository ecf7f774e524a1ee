// Stand-in for Minecraft (written from this mod's callers): a melon or pumpkin stem.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StemBlock extends BushBlock {
    public StemBlock(BlockBehaviour.Properties properties) { super(properties); }
}
