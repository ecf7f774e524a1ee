// Stand-in for Minecraft (written from this mod's callers): a candle-like block with flames.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractCandleBlock extends Block {
    public AbstractCandleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
