// Stand-in for Minecraft (written from this mod's callers): grass and mycelium.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class SpreadingSnowyDirtBlock extends Block {
    public SpreadingSnowyDirtBlock(BlockBehaviour.Properties properties) { super(properties); }
}
