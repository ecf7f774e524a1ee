// Stand-in for Distant Horizons (written from this mod's callers): a client level as the LOD builder sees it.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPosMutable;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

public interface IClientLevelWrapper extends IDhApiLevelWrapper {
    int getMinHeight();

    int getMaxHeight();

    /** A name of the level used in logs. */
    String getDhIdentifier();

    /** ARGB colour of block at pos in biome, as built for the data source. */
    int getBlockColor(DhBlockPosMutable pos, IBiomeWrapper biome, FullDataSourceV2 fullDataSource, IBlockStateWrapper block);
}
