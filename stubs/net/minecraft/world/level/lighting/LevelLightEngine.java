// Stand-in for Minecraft (written from this mod's callers): a world's stored sky and block light; it computes none.
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final Map<LightLayer, LayerLightEventListener> layers = new EnumMap<>(LightLayer.class);

    public LevelLightEngine() {
        for (LightLayer layer : LightLayer.values()) layers.put(layer, new LayerLightEventListener());
    }

    public LayerLightEventListener getLayerListener(LightLayer layer) { return layers.get(layer); }
    public void queueSectionData(LightLayer layer, SectionPos pos, DataLayer data) { layers.get(layer).sections.put(pos, data); }
}
