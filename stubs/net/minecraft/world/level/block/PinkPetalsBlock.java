// Stand-in for Minecraft (written from this mod's callers): pink petals.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class PinkPetalsBlock extends BushBlock {
    public PinkPetalsBlock(BlockBehaviour.Properties properties) { super(properties); }
}
