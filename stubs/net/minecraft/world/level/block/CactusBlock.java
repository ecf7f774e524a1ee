// Stand-in for Minecraft (written from this mod's callers): a cactus.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class CactusBlock extends Block {
    public CactusBlock(BlockBehaviour.Properties properties) { super(properties); }
}
