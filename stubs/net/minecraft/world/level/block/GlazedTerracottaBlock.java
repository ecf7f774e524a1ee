// Stand-in for Minecraft (written from this mod's callers): glazed terracotta.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class GlazedTerracottaBlock extends Block {
    public GlazedTerracottaBlock(BlockBehaviour.Properties properties) { super(properties); }
}
