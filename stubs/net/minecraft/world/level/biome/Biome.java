// Stand-in for Minecraft (written from this mod's callers): a biome reduced to its temperature and whether it has precipitation.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;
    private final boolean precipitation;

    public Biome(float temperature, boolean precipitation) {
        this.temperature = temperature;
        this.precipitation = precipitation;
    }

    /** Snow below the freezing temperature of 0.15, rain above, nothing in a dry biome. */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        return !precipitation ? Precipitation.NONE : temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public float getBaseTemperature() { return temperature; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
