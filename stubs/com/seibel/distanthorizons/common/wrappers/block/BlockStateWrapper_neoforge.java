// Stand-in for Distant Horizons (written from this mod's callers): wraps one block state; equal when the states are equal.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;

import java.util.Objects;

import net.minecraft.world.level.block.state.BlockState;

public class BlockStateWrapper_neoforge implements IBlockStateWrapper {
    public final BlockState blockState;

    public BlockStateWrapper_neoforge(BlockState blockState) {
        this.blockState = blockState;
    }

    @Override
    public Object getWrappedMcObject() {
        return blockState;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockStateWrapper_neoforge wrapper && Objects.equals(blockState, wrapper.blockState);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(blockState);
    }
}
