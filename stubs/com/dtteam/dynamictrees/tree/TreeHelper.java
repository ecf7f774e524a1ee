// Stand-in for Dynamic Trees (written from this mod's callers): lookups of tree parts from block states.
package com.dtteam.dynamictrees.tree;

import com.dtteam.dynamictrees.block.branch.BranchBlock;

import net.minecraft.world.level.block.state.BlockState;

public final class TreeHelper {
    private TreeHelper() { }

    /** The state's branch block, or null when it is no branch. */
    public static BranchBlock getBranch(BlockState state) { return state.getBlock() instanceof BranchBlock branch ? branch : null; }
}
