// Stand-in for Minecraft (written from this mod's callers): vines.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class VineBlock extends Block {
    public VineBlock(BlockBehaviour.Properties properties) { super(properties); }
}
