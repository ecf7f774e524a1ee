// Stand-in for Minecraft (written from this mod's callers): a candle.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CandleBlock extends AbstractCandleBlock {
    public CandleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
