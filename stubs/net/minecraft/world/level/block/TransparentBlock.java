// Stand-in for Minecraft (written from this mod's callers): a see-through block such as glass.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TransparentBlock extends HalfTransparentBlock {
    public TransparentBlock(BlockBehaviour.Properties properties) { super(properties); }
}
