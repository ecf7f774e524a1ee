// Stand-in for Minecraft (written from this mod's callers): the block model renderer and its ambient-occlusion helper.
package net.minecraft.client.renderer.block;

import java.util.BitSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

public class ModelBlockRenderer {
    /** Package-private in the game; the mod's access transformer opens these members. */
    public static class AmbientOcclusionFace {
        public final float[] brightness = new float[4];
        public final int[] lightmap = new int[4];

        /** The game's smooth-lighting computation is not rebuilt: the corners keep what they hold. */
        public void calculate(BlockAndTintGetter level, BlockState state, BlockPos pos, Direction direction, float[] shape, BitSet flags, boolean shade) { }
    }
}
