// Stand-in for Minecraft (written from this mod's callers): a feature with its settings, such as a tree.
package net.minecraft.world.level.levelgen.feature;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class ConfiguredFeature<C, F> {
    /** Places the feature; whether it could be placed. */
    public abstract boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin);
}
