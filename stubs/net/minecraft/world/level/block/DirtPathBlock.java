// Stand-in for Minecraft (written from this mod's callers): a dirt path.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DirtPathBlock extends Block {
    public DirtPathBlock(BlockBehaviour.Properties properties) { super(properties); }
}
