// Stand-in for Minecraft (written from this mod's callers): a redstone torch on a wall.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class RedstoneWallTorchBlock extends BaseTorchBlock {
    public RedstoneWallTorchBlock(BlockBehaviour.Properties properties) { super(properties); }
}
