// Stand-in for Distant Horizons (written from this mod's callers): access to the loaded levels.
package com.seibel.distanthorizons.api.interfaces.world;

import java.util.List;

public interface IDhApiWorldProxy {
    List<IDhApiLevelWrapper> getAllLoadedLevelWrappers();
}
