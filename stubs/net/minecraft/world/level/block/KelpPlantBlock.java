// Stand-in for Minecraft (written from this mod's callers): kelp's stem.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class KelpPlantBlock extends GrowingPlantBlock {
    public KelpPlantBlock(BlockBehaviour.Properties properties) { super(properties, true); }
}
