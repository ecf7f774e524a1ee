/*
 * Pauses Distant Horizons rendering and distant world generation while the detailed view is on,
 * then puts back what was set before. A set(true) with no captured handles reads both config
 * handles, stores their API values and forces both false. A set(false) while handles are held
 * restores or clears each one and drops the handles, so repeated calls with the same flag do
 * nothing.
 */
package dev.verdant.layers.client.lod;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.interfaces.config.IDhApiConfigValue;

/**
 * Turns off Distant Horizons rendering and distant generation while the detailed LOD is active and restores the
 * previous values afterwards.
 */
final class DhPreviewPriority {
    private static IDhApiConfigValue<Boolean> render;
    private static IDhApiConfigValue<Boolean> generate;
    private static Boolean previousRender;
    private static Boolean previousGenerate;

    static void set(boolean active) {
        // DhApi.Delayed.configs can still be null here; nothing is captured then, and a later call
        // tries again.
        if (active && render == null && DhApi.Delayed.configs != null) {
            render = DhApi.Delayed.configs.graphics().renderingEnabled();
            generate = DhApi.Delayed.configs.worldGenerator().enableDistantWorldGeneration();
            previousRender = render.getApiValue();
            previousGenerate = generate.getApiValue();
            render.setValue(false);
            generate.setValue(false);
        } else if (!active && render != null) {
            // A null saved value is restored by clearing the override rather than by writing a
            // value.
            if (previousRender == null) render.clearValue();
            else render.setValue(previousRender);
            if (previousGenerate == null) generate.clearValue();
            else generate.setValue(previousGenerate);
            render = null;
            generate = null;
        }
    }
}
