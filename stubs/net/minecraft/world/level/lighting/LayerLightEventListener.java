// Stand-in for Minecraft (written from this mod's callers): the stored light of one kind, per section.
package net.minecraft.world.level.lighting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public class LayerLightEventListener {
    final Map<SectionPos, DataLayer> sections = new ConcurrentHashMap<>();

    /** Null for a section without stored light. */
    public DataLayer getDataLayerData(SectionPos pos) { return sections.get(pos); }
}
