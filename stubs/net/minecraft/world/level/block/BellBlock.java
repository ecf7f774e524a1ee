// Stand-in for Minecraft (written from this mod's callers): a bell (drawn by its block entity).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BellBlock extends Block {
    public BellBlock(BlockBehaviour.Properties properties) { super(properties); }
}
