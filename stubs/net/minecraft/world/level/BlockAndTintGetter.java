// Stand-in for Minecraft (written from this mod's callers): block access with light.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface BlockAndTintGetter extends BlockGetter {
    /**
     * The stand-in runs no light engine: like a world-generation region before its light step,
     * block light reads dark and sky light full.
     */
    default int getBrightness(LightLayer layer, BlockPos pos) { return layer == LightLayer.SKY ? 15 : 0; }
}
