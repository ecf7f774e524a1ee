// Stand-in for Minecraft (written from this mod's callers): block access with light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * The stand-in runs no light engine: like a world-generation region before its light step,
     * block light reads dark and sky light full.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }

    // The client's views give these; the stand-in worlds have no shading, light engine or tints to give.
    default float getShade(Direction direction, boolean shade) { throw new UnsupportedOperationException(); }
    default LevelLightEngine getLightEngine() { throw new UnsupportedOperationException(); }
    default int getBlockTint(BlockPos pos, ColorResolver resolver) { throw new UnsupportedOperationException(); }
    default int getRawBrightness(BlockPos pos, int skyDarken) { throw new UnsupportedOperationException(); }
}
