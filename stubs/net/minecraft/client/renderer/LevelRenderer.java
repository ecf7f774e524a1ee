// Stand-in for Minecraft (written from this mod's callers): the world renderer: which sections are compiled, the light of a block.
package net.minecraft.client.renderer;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;

public class LevelRenderer {
    /** The sections with built geometry. */
    public final Set<SectionPos> compiledSections = ConcurrentHashMap.newKeySet();

    public boolean isSectionCompiled(BlockPos pos) { return compiledSections.contains(SectionPos.of(pos)); }

    /** The stored light at the position, packed for the lightmap. */
    public static int getLightColor(BlockAndTintGetter level, BlockState state, BlockPos pos) {
        return LightTexture.pack(level.getBrightness(LightLayer.BLOCK, pos), level.getBrightness(LightLayer.SKY, pos));
    }
}
