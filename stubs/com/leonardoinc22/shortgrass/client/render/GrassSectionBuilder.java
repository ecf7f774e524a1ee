// Stand-in for Grassier Grass (written from this mod's callers): the section mesher's two methods the mod's mixin and plugin name.
package com.leonardoinc22.shortgrass.client.render;

import com.leonardoinc22.shortgrass.config.GrassConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.BlockAndTintGetter;

/** Only the signatures are stood in for: the stand-in host draws no blades. */
public final class GrassSectionBuilder {
    private GrassSectionBuilder() { }

    private static void emitSection(GrassSectionBuildBuffers buffers, BlockAndTintGetter view, ClientLevel level, int a, int b, int c, int d) { }

    /** Argument 13, the float after the style and one int, is the blade base. */
    private static void emitBlock(GrassSectionBuildBuffers buffers, int a, int b, int c, int d, int e, int f, int g, float h, int i, int j,
            GrassConfig.GrassStyle style, int k, float base, int l, float m, float n, boolean o) { }
}
