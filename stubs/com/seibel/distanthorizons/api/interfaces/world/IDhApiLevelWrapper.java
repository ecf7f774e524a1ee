// Stand-in for Distant Horizons (written from this mod's callers): a wrapped level.
package com.seibel.distanthorizons.api.interfaces.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import java.awt.Color;

public interface IDhApiLevelWrapper {
    /** The block's colour as Distant Horizons computes it before API colour overrides. */
    DhApiResult<Color> getBlockColorPreApi(IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome,
            int x, int y, int z, Object dataSource);
}
