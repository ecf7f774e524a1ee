// Stand-in for Minecraft (written from this mod's callers): a mangrove propagule.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class MangrovePropaguleBlock extends SaplingBlock {
    public MangrovePropaguleBlock(BlockBehaviour.Properties properties) { super(properties); }
}
