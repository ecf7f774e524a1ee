/*
 * Client driver for the detailed distant view: it installs network callbacks, decides each tick
 * whether the scene runs, and draws it during level rendering. The receivers adopt new session
 * info and pass voxel and change packets to the shared VoxelScene only while active and matching
 * the current session. tick recomputes the active flag, pauses Distant Horizons while active,
 * reloads scene resources when a tracked setting changes and then advances the scene. render draws
 * it; any exception turns it off until clear resets the failed flag.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.lod.DistantLodSettings;
import dev.verdant.layers.lod.LodNetwork;
import dev.verdant.layers.lod.VoxelNetwork;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.material.FogType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LodClient {
    private static final VoxelScene SCENE = new VoxelScene();
    /**
     * Server session info; null before the first info and after clear, and every packet is matched
     * against its session.
     */
    private static LodNetwork.Info info;
    private static boolean active;
    /**
     * Set by a render error and kept until clear, so tick can't reactivate a scene that already
     * failed.
     */
    private static boolean failed;
    /**
     * The fields down to materialMap are the last applied settings; -1 here differs from any
     * quality the settings give, so the first active tick reloads.
     */
    private static int quality = -1;
    private static int distance = -1;
    private static boolean trees;
    private static boolean shaders;
    private static boolean packActive;
    private static boolean ambient;
    private static DistantLodSettings.Mode mode;
    /**
     * Compared by identity, so any new map object from the shader bridge counts as a change.
     */
    private static Object materialMap;

    private static final Logger LOG = LoggerFactory.getLogger("GeostepLOD");
    /**
     * True only while SCENE.render runs, reset in finally even when rendering throws.
     */
    public static boolean drawing;

    public static void registerShader(RegisterShadersEvent event) {
        try {
            VoxelScene.registerShader(event);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static void register() {
        LodNetwork.infoReceiver = value -> {
            // The first info or a new session id discards everything from the old session before
            // the new info is adopted.
            if (info == null || info.session() != value.session()) {
                clear();
                info = value;
            }
        };
        // Voxel data from a stale session, or arriving while inactive, is dropped.
        VoxelNetwork.receiver = packet -> {
            if (active && info != null && packet.session() == info.session()) SCENE.accept(packet);
        };
        VoxelNetwork.changeReceiver = packet -> {
            if (active && info != null && packet.session() == info.session())
                SCENE.invalidate(packet.x(), packet.z());
        };
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or player, tear down once (the info check avoids repeated clears) and
        // skip the tick.
        if (mc.level == null || mc.player == null) { if (info != null) clear(); return; }
        boolean next = DistantLodSettings.legacyAvailable() && !failed && DistantLodSettings.enabled() && info != null
                && mc.level.dimension().location().equals(info.dimension());
        // On switching off, ask the server to stop sending before freeing the scene and cached
        // materials.
        if (active && !next) {
            cancelRequests();
            SCENE.close();
            VoxelMesh.clearMaterials();
        }
        active = next;
        // Distant Horizons follows the active flag every tick; set ignores a repeated value.
        if (ModList.get().isLoaded("distanthorizons")) DhPreviewPriority.set(active);
        if (!active) return;
        boolean currentPack = ModList.get().isLoaded("iris") && LodIrisBridge.shaders();
        Object currentMaterials = ModList.get().isLoaded("iris") ? LodIrisBridge.materialMap() : null;
        boolean currentAmbient = Minecraft.useAmbientOcclusion();
        // Any change in mode, extra chunks, trees, quality, shader toggle, pack state, material
        // map or ambient occlusion reloads scene resources; materials are cleared only for a pack
        // or map change.
        if (mode != DistantLodSettings.mode() || distance != DistantLodSettings.extraChunks()
                || trees != DistantLodSettings.trees() || quality != DistantLodSettings.quality()
                || shaders != DistantLodSettings.shaders() || packActive != currentPack
                || materialMap != currentMaterials || ambient != currentAmbient) {
            SCENE.resourcesReloaded();
            if (packActive != currentPack || materialMap != currentMaterials) VoxelMesh.clearMaterials();
            distance = DistantLodSettings.extraChunks();
            trees = DistantLodSettings.trees();
            quality = DistantLodSettings.quality();
            shaders = DistantLodSettings.shaders();
            packActive = currentPack;
            materialMap = currentMaterials;
            ambient = currentAmbient;
            mode = DistantLodSettings.mode();
        }
        // The vanilla render distance is pushed to the settings each tick before the scene ticks
        // with the current session.
        DistantLodSettings.nativeDistance(mc.options.getEffectiveRenderDistance());
        SCENE.tick(info.session());
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Fluid fog, blindness and darkness just skip the frame; they don't count as failure.
        if (!active || mc.player == null
                || event.getCamera().getFluidInCamera() != FogType.NONE
                || mc.player.hasEffect(MobEffects.BLINDNESS) || mc.player.hasEffect(MobEffects.DARKNESS)) return;
        try { drawing = true; SCENE.render(event); }
        catch (Exception error) {
            // Any exception switches the scene off, frees its resources and hands rendering back
            // to Distant Horizons; failed keeps tick from turning it on again.
            failed = true; active = false; SCENE.close(); VoxelMesh.clearMaterials();
            LOG.error("Detailed distant rendering disabled after a rendering error", error);
            if (ModList.get().isLoaded("distanthorizons")) DhPreviewPriority.set(false);
        }
        finally { drawing = false; }
    }

    private static void clear() {
        // failed is cleared so a new session may try again, and quality -1 forces a resource
        // reload on the next active tick.
        SCENE.close(); VoxelMesh.clearMaterials(); info = null; active = false; failed = false; quality = -1;
        if (ModList.get().isLoaded("distanthorizons")) DhPreviewPriority.set(false);
    }

    private static void cancelRequests() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // The cancel is sent only if the server registered that channel.
        if (info != null && connection != null && connection.hasChannel(VoxelNetwork.Cancel.TYPE))
            PacketDistributor.sendToServer(new VoxelNetwork.Cancel(info.session()));
    }

    @SubscribeEvent
    public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { clear(); }
    public static String handoffStatistics() { return SCENE.handoffStatistics(); }
    public static String rangeStatistics() { return SCENE.rangeStatistics(); }
    public static String statistics() { return SCENE.statistics(); }
    public static void resourcesReloaded() { SCENE.resourcesReloaded(); VoxelMesh.clearMaterials(); }
    public static boolean active() { return active; }
    public static boolean covered() { return active && SCENE.covered(); }
    /**
     * Far plane is twice the LOD radius while active, never below vanilla; e.g. vanilla 256 and
     * radius 400 give 800.
     */
    public static float farPlane(float vanilla) {
        return active ? Math.max(vanilla, DistantLodSettings.radius(Minecraft.getInstance().options.getEffectiveRenderDistance()) * 2f) : vanilla;
    }
}
