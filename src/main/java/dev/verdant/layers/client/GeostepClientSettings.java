/*
 * Client-only mod entry point. It always registers the settings screen factory. When
 * DistantLodSettings.legacyAvailable() is true, it also sets up LodClient, subscribes it to the
 * game event bus, adds its shader registration to the mod bus and registers a reload listener that
 * calls LodClient.resourcesReloaded.
 */
package dev.verdant.layers.client;

import dev.verdant.layers.client.lod.LodClient;
import dev.verdant.layers.lod.DistantLodSettings;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "verdantlayers", dist = Dist.CLIENT)
public final class GeostepClientSettings {
    public GeostepClientSettings(ModContainer container, IEventBus modBus) {
        if (DistantLodSettings.legacyAvailable()) {
            LodClient.register();
            NeoForge.EVENT_BUS.register(LodClient.class);
            modBus.addListener(LodClient::registerShader);
            // The listener runs after each client resource reload and ignores the resource manager
            // it receives.
            modBus.addListener(
                    (RegisterClientReloadListenersEvent event) -> event.registerReloadListener(
                            (ResourceManagerReloadListener) manager -> LodClient.resourcesReloaded()));
        }
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (screenContainer, parent) -> new GeostepSettingsScreen(parent));
    }
}
