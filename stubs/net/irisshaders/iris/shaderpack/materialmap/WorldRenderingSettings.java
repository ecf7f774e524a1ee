// Stand-in for Iris (written from this mod's callers): the active shader pack's block ids and AO setting.
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();
    /** Null when no shader pack maps block states. */
    public volatile Object2IntMap<BlockState> blockStateIds;
    public volatile boolean useSeparateAo;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }

    public boolean shouldUseSeparateAo() {
        return useSeparateAo;
    }
}
