// Stand-in for Minecraft (written from this mod's callers): what fills new chunks.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.RandomState;

public abstract class ChunkGenerator {
    /** The column the generator would make at x, z before surface rules and features. */
    public abstract NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random);

    public abstract int getSeaLevel();
}
