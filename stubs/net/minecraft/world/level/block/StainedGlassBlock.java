// Stand-in for Minecraft (written from this mod's callers): stained glass.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class StainedGlassBlock extends TransparentBlock {
    public StainedGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
