// Stand-in for Minecraft (written from this mod's callers): read access to blocks.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);

    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    /**
     * Visits the cells the segment from..to passes through, in order, until the visitor gives a
     * result; onMiss gives the result when none does.
     */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> visitor, Function<C, T> onMiss) {
        // When from equals to, this stub still visits the start cell, while Minecraft returns
        // onMiss at once without visiting any cell.
        double[] start = {from.x, from.y, from.z}, length = {to.x - from.x, to.y - from.y, to.z - from.z}, next = new double[3], delta = new double[3];
        int[] cell = new int[3], step = new int[3];
        for (int a = 0; a < 3; a++) {
            cell[a] = (int) Math.floor(start[a]);
            step[a] = (int) Math.signum(length[a]);
            delta[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / length[a]);
            next[a] = step[a] == 0 ? Double.POSITIVE_INFINITY : (step[a] > 0 ? cell[a] + 1 - start[a] : start[a] - cell[a]) * delta[a];
        }
        while (true) {
            T result = visitor.apply(context, new BlockPos(cell[0], cell[1], cell[2]));
            if (result != null) return result;
            int a = next[0] <= next[1] && next[0] <= next[2] ? 0 : next[1] <= next[2] ? 1 : 2;
            if (next[a] > 1) return onMiss.apply(context);
            cell[a] += step[a];
            next[a] += delta[a];
        }
    }
}
