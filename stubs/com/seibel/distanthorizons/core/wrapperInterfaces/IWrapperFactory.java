// Stand-in for Distant Horizons (written from this mod's callers): the core wrapper factory.
package com.seibel.distanthorizons.core.wrapperInterfaces;

import com.seibel.distanthorizons.api.interfaces.factories.IDhApiWrapperFactory;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

public interface IWrapperFactory extends IDhApiWrapperFactory {
    IBlockStateWrapper getWaterBlockStateWrapper(IClientLevelWrapper level);
}
