// Stand-in for Distant Horizons (written from this mod's callers): wraps one biome; equal when the wrapped biomes are equal.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.util.Objects;

public class BiomeWrapper_neoforge implements IBiomeWrapper {
    /** The wrapped Minecraft biome (its holder). */
    public final Object biome;

    public BiomeWrapper_neoforge(Object biome) {
        this.biome = biome;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BiomeWrapper_neoforge wrapper && Objects.equals(biome, wrapper.biome);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(biome);
    }
}
