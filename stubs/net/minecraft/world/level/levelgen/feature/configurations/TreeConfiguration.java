// Stand-in for Minecraft (written from this mod's callers): a tree's configuration.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.Optional;

import net.minecraft.world.level.levelgen.feature.rootplacers.RootPlacer;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;

/**
 * Holds no foliage or trunk placer, unlike the game's configuration.
 */
public class TreeConfiguration {
    public final BlockStateProvider trunkProvider;
    public final Optional<RootPlacer> rootPlacer;

    public TreeConfiguration(BlockStateProvider trunkProvider, Optional<RootPlacer> rootPlacer) {
        this.trunkProvider = trunkProvider;
        this.rootPlacer = rootPlacer;
    }
}
