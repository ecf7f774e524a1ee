// Stand-in for Minecraft (written from this mod's callers): a magma block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class MagmaBlock extends Block {
    public MagmaBlock(BlockBehaviour.Properties properties) { super(properties); }
}
