// Stand-in for Minecraft (written from this mod's callers): a lily pad.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WaterlilyBlock extends BushBlock {
    public WaterlilyBlock(BlockBehaviour.Properties properties) { super(properties); }
}
