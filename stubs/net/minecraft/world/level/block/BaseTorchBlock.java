// Stand-in for Minecraft (written from this mod's callers): a torch standing on the floor.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseTorchBlock extends Block {
    public BaseTorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
