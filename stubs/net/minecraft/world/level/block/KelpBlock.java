// Stand-in for Minecraft (written from this mod's callers): kelp's growing top.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class KelpBlock extends GrowingPlantBlock {
    public KelpBlock(BlockBehaviour.Properties properties) { super(properties, true); }
}
