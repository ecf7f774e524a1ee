// Stand-in for Distant Horizons (written from this mod's callers): the id table of a full-data source (id -> biome and block state).
package com.seibel.distanthorizons.core.dataObjects.fullData;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FullDataPointIdMap {
    private final List<IBiomeWrapper> biomes = new ArrayList<>();
    private final List<IBlockStateWrapper> blocks = new ArrayList<>();

    /** The id of the pair, added at the end when new. */
    public synchronized int add(IBiomeWrapper biome, IBlockStateWrapper block) {
        for (int id = 0; id < blocks.size(); id++) {
            if (Objects.equals(biomes.get(id), biome) && Objects.equals(blocks.get(id), block)) {
                return id;
            }
        }
        biomes.add(biome);
        blocks.add(block);
        return blocks.size() - 1;
    }

    public synchronized int size() {
        return blocks.size();
    }

    public synchronized IBlockStateWrapper getBlockStateWrapper(int id) {
        return blocks.get(id);
    }

    public synchronized IBiomeWrapper getBiomeWrapper(int id) {
        return biomes.get(id);
    }
}
