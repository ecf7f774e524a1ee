/*
 * Treats tree branch blocks as plain logs for meshing: material returns the branch's log state, or
 * oak log if it has none, and trunk flags branches of radius 4 or more. Other states pass through
 * unchanged.
 */
package dev.verdant.layers.client.lod;

import com.dtteam.dynamictrees.block.branch.BranchBlock;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class LodTreeBridge {
    static boolean trunk(BlockState state) {
        return state.getBlock() instanceof BranchBlock branch && branch.getRadius(state) >= 4;
    }

    static BlockState material(BlockState state) {
        if (state.getBlock() instanceof BranchBlock branch) {
            return branch.getPrimitiveLog().orElse(Blocks.OAK_LOG).defaultBlockState();
        }
        return state;
    }
}
