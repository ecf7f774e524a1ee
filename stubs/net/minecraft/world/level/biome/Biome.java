// Stand-in for Minecraft (written from this mod's callers): a biome reduced to its temperature and whether it has precipitation.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    private final float temperature;
    private final boolean precipitation;
    private final int grassColor, waterColor;

    public Biome(float temperature, boolean precipitation) { this(temperature, precipitation, 0, 0); }

    public Biome(float temperature, boolean precipitation, int grassColor, int waterColor) {
        this.temperature = temperature;
        this.precipitation = precipitation;
        this.grassColor = grassColor;
        this.waterColor = waterColor;
    }

    /** Snow below the freezing temperature of 0.15, rain above, nothing in a dry biome. */
    public Precipitation getPrecipitationAt(BlockPos pos) {
        return !precipitation ? Precipitation.NONE : temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public int getGrassColor(double x, double z) { return grassColor; }
    public int getWaterColor() { return waterColor; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
