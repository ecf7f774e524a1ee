// Stand-in for Distant Horizons (written from this mod's callers): the config groups the mod reads.
package com.seibel.distanthorizons.api.interfaces.config;

public interface IDhApiConfig {
    Graphics graphics();

    WorldGenerator worldGenerator();

    interface Graphics {
        IDhApiConfigValue<Boolean> renderingEnabled();
    }

    interface WorldGenerator {
        IDhApiConfigValue<Boolean> enableDistantWorldGeneration();
    }
}
