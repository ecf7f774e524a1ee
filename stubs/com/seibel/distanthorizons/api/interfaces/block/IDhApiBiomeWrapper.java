// Stand-in for Distant Horizons (written from this mod's callers): a wrapped Minecraft biome.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBiomeWrapper {
}
