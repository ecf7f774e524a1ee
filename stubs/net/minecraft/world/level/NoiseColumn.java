// Stand-in for Minecraft (written from this mod's callers): one column of block states as a generator would make it.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class NoiseColumn {
    private final int minY;
    private final BlockState[] column;

    public NoiseColumn(int minY, BlockState[] column) {
        this.minY = minY;
        this.column = column;
    }

    /** The state at height y; air outside the column. */
    public BlockState getBlock(int y) {
        return y < minY || y - minY >= column.length ? Blocks.AIR.defaultBlockState() : column[y - minY];
    }
}
