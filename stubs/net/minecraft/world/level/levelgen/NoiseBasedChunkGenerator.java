// Stand-in for Minecraft (written from this mod's callers): the noise generator of the Overworld (a mixin target; the stand-in generates nothing).
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    /** A generator with no settings. */
    public NoiseBasedChunkGenerator() { this(null); }

    public NoiseBasedChunkGenerator(Holder<NoiseGeneratorSettings> settings) { this.settings = settings; }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    /** The stand-in computes no noise: a caller that needs columns supplies a generator that makes them. */
    @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
        throw new UnsupportedOperationException("the stand-in generator computes no noise");
    }

    @Override public int getSeaLevel() { return settings.value().seaLevel(); }
}
