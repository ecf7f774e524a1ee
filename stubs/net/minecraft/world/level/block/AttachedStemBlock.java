// Stand-in for Minecraft (written from this mod's callers): a stem bound to its fruit.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AttachedStemBlock extends BushBlock {
    public AttachedStemBlock(BlockBehaviour.Properties properties) { super(properties); }
}
