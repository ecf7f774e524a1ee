// Stand-in for Minecraft (written from this mod's callers): short grass and ferns.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
