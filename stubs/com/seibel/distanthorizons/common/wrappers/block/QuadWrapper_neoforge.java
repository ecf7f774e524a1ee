// Stand-in for Distant Horizons (written from this mod's callers): the baked quads of block states, kept in plain maps (null when none are stored).
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.enums.EDhDirection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.world.level.block.state.BlockState;

public final class QuadWrapper_neoforge {
    public static final Map<BlockState, Map<EDhDirection, List<BakedQuad>>> CULLED = new ConcurrentHashMap<>();
    public static final Map<BlockState, List<BakedQuad>> UNCULLED = new ConcurrentHashMap<>();

    private QuadWrapper_neoforge() {
    }

    public static List<BakedQuad> getQuadsForDirection(BlockState state, EDhDirection direction) {
        Map<EDhDirection, List<BakedQuad>> faces = CULLED.get(state);
        return faces == null ? null : faces.get(direction);
    }

    public static List<BakedQuad> getUnculledQuads(BlockState state) {
        return UNCULLED.get(state);
    }
}
