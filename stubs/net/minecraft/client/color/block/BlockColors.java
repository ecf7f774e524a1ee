// Stand-in for Minecraft (written from this mod's callers): the tint handlers of blocks; none is registered on the stand-in.
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> handlers = new IdentityHashMap<>();

    public void register(BlockColor handler, Block... blocks) { for (Block block : blocks) handlers.put(block, handler); }

    /** The handler's colour, or -1 (white) for a block without one. */
    public int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tint) {
        BlockColor handler = handlers.get(state.getBlock());
        return handler == null ? -1 : handler.getColor(state, level, pos, tint);
    }

    @FunctionalInterface
    public interface BlockColor {
        int getColor(BlockState state, BlockAndTintGetter level, BlockPos pos, int tint);
    }
}
