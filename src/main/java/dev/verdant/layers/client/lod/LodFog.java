/*
 * Pushes vanilla fog out past the distant LOD radius, but only in open air, without blindness or
 * darkness, with no Iris shader pack and where the dimension is not foggy at the player. In every
 * other case vanilla fog is left as it is.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.lod.DistantLodSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Pushes Minecraft's linear fog out past the distant LOD radius. */
@EventBusSubscriber(modid = "verdantlayers", value = Dist.CLIENT)
public final class LodFog {
    @SubscribeEvent
    public static void render(final ViewportEvent.RenderFog event) {
        final Minecraft mc = Minecraft.getInstance();
        // In water, lava or other fog types, or under a vision-limiting effect, the event is left
        // untouched.
        if (LodClient.active()
                && event.getType() == FogType.NONE
                && mc.player != null
                && !mc.player.hasEffect(MobEffects.BLINDNESS)
                && !mc.player.hasEffect(MobEffects.DARKNESS)) {
            if (ModList.get().isLoaded("iris") && LodIrisBridge.shaders()) {
                return; // Leave fog to the active shader pack.
            }
            // Foggy spots keep their short vanilla fog, or distant terrain would poke through it.
            if (mc.level != null && mc.level.effects().isFoggyAt(mc.player.getBlockX(), mc.player.getBlockZ())) {
                return;
            }
            final float far = DistantLodSettings.radius(mc.options.getEffectiveRenderDistance());
            // Sky fog starts at zero. Terrain fog is never pulled closer than vanilla. For
            // example, a vanilla near plane of 192 with a radius of 512 becomes 512, and the far
            // plane becomes at least 576.
            event.setNearPlaneDistance(
                    event.getMode() == FogRenderer.FogMode.FOG_SKY ? 0.0F : Math.max(event.getNearPlaneDistance(), far)
            );
            event.setFarPlaneDistance(Math.max(event.getFarPlaneDistance(), far + 64.0F));
            // Cancel so the modified distances are applied.
            event.setCanceled(true);
        }
    }
}
