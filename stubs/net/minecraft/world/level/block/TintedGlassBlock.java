// Stand-in for Minecraft (written from this mod's callers): tinted glass.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TintedGlassBlock extends TransparentBlock {
    public TintedGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
