// Stand-in for Minecraft (written from this mod's callers): a torch on a wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallTorchBlock extends BaseTorchBlock {
    public WallTorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
