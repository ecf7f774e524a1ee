// Stand-in for Minecraft (written from this mod's callers): the chunk layer each block draws in; no block is registered, so all draw solid.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ItemBlockRenderTypes {
    public static final Map<Block, RenderType> TYPE_BY_BLOCK = new ConcurrentHashMap<>();

    public static RenderType getChunkRenderType(BlockState state) { return TYPE_BY_BLOCK.getOrDefault(state.getBlock(), RenderType.solid()); }
}
