// Stand-in for Distant Horizons (written from this mod's callers): makes wrappers of Minecraft objects.
package com.seibel.distanthorizons.api.interfaces.factories;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;

public interface IDhApiWrapperFactory {
    /** Wraps the block state held in objects (the mod passes one BlockState). */
    IDhApiBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper level);
}
