// Stand-in for Minecraft (written from this mod's callers): an ender chest (drawn by its block entity).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class EnderChestBlock extends Block {
    public EnderChestBlock(BlockBehaviour.Properties properties) { super(properties); }
}
