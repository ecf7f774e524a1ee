// Stand-in for Minecraft (written from this mod's callers): a flower pot.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(BlockBehaviour.Properties properties) { super(properties); }
}
