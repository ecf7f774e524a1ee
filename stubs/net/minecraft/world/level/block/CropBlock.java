// Stand-in for Minecraft (written from this mod's callers): a farmland crop.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CropBlock extends BushBlock {
    public CropBlock(BlockBehaviour.Properties properties) { super(properties); }
}
