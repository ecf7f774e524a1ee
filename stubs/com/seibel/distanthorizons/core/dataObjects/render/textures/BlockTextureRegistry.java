// Stand-in for Distant Horizons (written from this mod's callers): gives each block state wrapper a texture set id.
package com.seibel.distanthorizons.core.dataObjects.render.textures;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import java.util.HashMap;
import java.util.Map;

public class BlockTextureRegistry {
    public static final BlockTextureRegistry INSTANCE = new BlockTextureRegistry();
    private final Map<IBlockStateWrapper, Short> ids = new HashMap<>();

    /** Id 0 means no texture; registered wrappers count up from 1. */
    public synchronized short getOrRegisterBlockStateSetId(IBlockStateWrapper block) {
        return ids.computeIfAbsent(block, key -> (short) (ids.size() + 1));
    }
}
