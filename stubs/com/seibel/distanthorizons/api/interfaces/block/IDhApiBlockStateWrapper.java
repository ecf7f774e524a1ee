// Stand-in for Distant Horizons (written from this mod's callers): a wrapped Minecraft block state.
package com.seibel.distanthorizons.api.interfaces.block;

public interface IDhApiBlockStateWrapper {
    Object getWrappedMcObject();
}
