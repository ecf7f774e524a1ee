// Stand-in for Minecraft (written from this mod's callers): ice.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class IceBlock extends HalfTransparentBlock {
    public IceBlock(BlockBehaviour.Properties properties) { super(properties); }
}
