// Stand-in for Grassier Grass (written from this mod's callers): the grass geometry's two static block predicates.
package com.leonardoinc22.shortgrass.client.render;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The lambdas compile to lambda$static$0 and lambda$static$1, the methods the mod's mixin and plugin name. */
public final class GrassGeometry {
    public static final Predicate<BlockState> SURFACE = state -> state.is(Blocks.GRASS_BLOCK);
    public static final Predicate<BlockState> SUPPORT = state -> state.is(Blocks.GRASS_BLOCK);

    private GrassGeometry() { }
}
