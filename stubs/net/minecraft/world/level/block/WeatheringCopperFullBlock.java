// Stand-in for Minecraft (written from this mod's callers): a full copper block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WeatheringCopperFullBlock extends Block {
    public WeatheringCopperFullBlock(BlockBehaviour.Properties properties) { super(properties); }
}
