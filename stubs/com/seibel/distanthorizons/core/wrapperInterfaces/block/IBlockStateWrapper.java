// Stand-in for Distant Horizons (written from this mod's callers): the core view of a block state wrapper.
package com.seibel.distanthorizons.core.wrapperInterfaces.block;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;

public interface IBlockStateWrapper extends IDhApiBlockStateWrapper {
}
