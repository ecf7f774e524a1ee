// Stand-in for Minecraft (written from this mod's callers): stairs.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StairBlock extends Block {
    public StairBlock(BlockBehaviour.Properties properties) { super(properties); }
}
