// Stand-in for Distant Horizons (written from this mod's callers): the core view of a biome wrapper.
package com.seibel.distanthorizons.core.wrapperInterfaces.world;

import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;

public interface IBiomeWrapper extends IDhApiBiomeWrapper {
}
