/*
 * Connects terrain layer blocks to Distant Horizons through three listeners that register()
 * installs. The block-state-wrapper listener sets material and opacity for every TerrainLayerBlock
 * state, and opts partial, dry, unmixed layers in to API color and texture overrides. The color
 * and texture listeners then take a full-height, non-waterlogged copy of such a state from
 * appearance() and sample DH's own color or texture for it. FRACTIONAL_MESHES is set once in
 * register() from the loaded DH version and changes three things: opacity, whether sampled colors
 * go to DhLayerMesh, and how side faces are textured. Each listener rechecks IntegrationSettings
 * on every event.
 */
package dev.verdant.layers.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockColorOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockStateWrapperCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockTextureOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;

import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.MixedTerrainLayerBlock;
import dev.verdant.layers.TerrainLayerBlock;

import java.awt.Color;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.slf4j.LoggerFactory;

public final class DistantHorizonsCompat {
    /**
     * Set by register() to true only when the loaded DH version is exactly 3.3.2 or 3.3.3. It
     * stays false when the integration is disabled.
     */
    public static boolean FRACTIONAL_MESHES;
    /**
     * Counters only. OVERRIDES counts wrapper-created events for layer states, COLOR_OVERRIDES
     * counts applied colors only while DhLayerMesh.VERIFY is set, and TEXTURE_OVERRIDES counts
     * each generated texture.
     */
    public static final AtomicInteger OVERRIDES = new AtomicInteger();
    public static final AtomicInteger COLOR_OVERRIDES = new AtomicInteger();
    public static final AtomicInteger TEXTURE_OVERRIDES = new AtomicInteger();

    /**
     * True for any state carrying a fluid, such as a waterlogged layer.
     */
    public static boolean water(BlockState state) {
        return !state.getFluidState().isEmpty();
    }

    /**
     * Fluid-bearing states are always WATER whatever the layer material. Otherwise the block is
     * cast to TerrainLayerBlock, so callers must pass only such states, as the wrapper listener
     * checks first.
     */
    public static EDhApiBlockMaterial material(BlockState state) {
        return water(state)
                ? EDhApiBlockMaterial.WATER
                : material(((TerrainLayerBlock) state.getBlock()).material);
    }

    /**
     * Gives a full eight-layer, dry copy so DH samples color and texture as if the block were
     * whole. The state must have both properties or setValue throws.
     */
    public static BlockState appearance(BlockState state) {
        return state.setValue(TerrainLayerBlock.LAYERS, 8).setValue(TerrainLayerBlock.WATERLOGGED, false);
    }

    /**
     * Takes Object so the wrapped Minecraft object can be tested directly; anything that is not a
     * BlockState fails. Full-height, waterlogged and mixed layers are excluded and keep DH's
     * normal handling.
     */
    private static boolean sampledTerrain(Object object) {
        return object instanceof BlockState state
                && state.getBlock() instanceof TerrainLayerBlock
                && !(state.getBlock() instanceof MixedTerrainLayerBlock)
                && state.getValue(TerrainLayerBlock.LAYERS) < 8
                && !water(state);
    }

    /**
     * The suffix test runs before the switch, so "white_terracotta" becomes TERRACOTTA. Exact
     * names follow, and anything unlisted, such as "gravel", falls back to DIRT.
     */
    public static EDhApiBlockMaterial material(String material) {
        if (material.endsWith("terracotta")) {
            return EDhApiBlockMaterial.TERRACOTTA;
        }
        return switch (material) {
            case "grass", "moss", "crimson_nylium", "warped_nylium" -> EDhApiBlockMaterial.GRASS;
            case "snow" -> EDhApiBlockMaterial.SNOW;
            case "sand", "red_sand", "sandstone", "red_sandstone" -> EDhApiBlockMaterial.SAND;
            case "deepslate" -> EDhApiBlockMaterial.DEEPSLATE;
            case "netherrack", "basalt", "smooth_basalt", "blackstone", "magma_block" -> EDhApiBlockMaterial.NETHER_STONE;
            case "stone", "granite", "diorite", "andesite", "tuff", "calcite", "dripstone_block",
                 "obsidian", "crying_obsidian", "end_stone", "amethyst_block", "cobblestone", "mossy_cobblestone",
                 "ice", "packed_ice", "blue_ice" -> EDhApiBlockMaterial.STONE;
            default -> EDhApiBlockMaterial.DIRT;
        };
    }

    public static void register() {
        // When disabled, no listener is registered and FRACTIONAL_MESHES keeps its default false.
        if (!IntegrationSettings.distantHorizons()) {
            return;
        }
        // Without a distanthorizons container, the version string matches neither set entry, so
        // the warning branch is taken.
        String version = ModList.get().getModContainerById("distanthorizons")
                .map(mod -> mod.getModInfo().getVersion().toString()).orElse("");
        FRACTIONAL_MESHES = Set.of("3.3.2", "3.3.3").contains(version);
        if (FRACTIONAL_MESHES) {
            LoggerFactory.getLogger("GeostepDH").info(
                    "Native DH layer rendering enabled for {}: eighth-block heights, adaptive vertical buffers, native LOD renderer",
                    version);
        } else {
            LoggerFactory.getLogger("GeostepDH").warn(
                    "DH {} uses native integer geometry: Geostep's experimental fractional hooks are tested with 3.3.2 and 3.3.3",
                    version);
        }
        // A wrapper is created per block state, so material and opacity are fixed here rather than
        // per position.
        DhApiResult<Void> result = DhApiEventRegister.on(
                DhApiBlockStateWrapperCreatedEvent.class,
                new DhApiBlockStateWrapperCreatedEvent() {
                    @Override
                    public void blockStateWrapperCreated(DhApiEventParam<EventParam> event) {
                        if (!IntegrationSettings.distantHorizons()) {
                            return;
                        }
                        Object object = event.value.getBlockStateWrapper().getWrappedMcObject();
                        if (object instanceof BlockState state && state.getBlock() instanceof TerrainLayerBlock) {
                            event.value.setBlockMaterial(material(state));
                            OVERRIDES.incrementAndGet();
                            // Opacity is 1 for water and 16 for full layers or on other DH
                            // versions. Partial layers on 3.3.2 or 3.3.3 get 15: for example, four
                            // layers give 15 on 3.3.3 and 16 on any other version.
                            event.value.setOpacity(water(state) ? 1
                                    : (!FRACTIONAL_MESHES
                                    || state.getValue(TerrainLayerBlock.LAYERS) >= 8) ? 16 : 15);
                            // Only states passing sampledTerrain opt in to API overrides; the
                            // color and texture listeners apply the same test again.
                            if (sampledTerrain(state)) {
                                event.value.setAllowApiColorOverride(true);
                                event.value.setAllowApiTextureOverride(true);
                            }
                        }
                    }
                }
        );
        // A failed registration throws here, so the color and texture listeners below are never
        // registered.
        if (!result.success) {
            throw new IllegalStateException("Geostep DH registration failed: " + result.message);
        }
        DhApiResult<Void> colors = DhApiEventRegister.on(
                DhApiBlockColorOverrideEvent.class,
                new DhApiBlockColorOverrideEvent() {
                    @Override
                    public void onBlockColorOverridden(DhApiEventParam<EventParam> event) {
                        if (!IntegrationSettings.distantHorizons()) {
                            return;
                        }
                        Object object = event.value.getBlockStateWrapper().getWrappedMcObject();
                        if (!sampledTerrain(object)) {
                            return;
                        }
                        DhApiBlockColorOverrideEvent.EventParam param = event.value;
                        // The full-height copy is wrapped for the event's own level. Its pre-API
                        // color is then asked for at the real position, biome and data source, so
                        // biome tint follows the actual location.
                        IDhApiBlockStateWrapper wrapper = DhApi.Delayed.wrapperFactory.getBlockStateWrapper(
                                new Object[]{appearance((BlockState) object)}, param.getLevelWrapper());
                        DhApiResult<Color> sampled = param.getLevelWrapper().getBlockColorPreApi(wrapper,
                                param.getBiomeWrapper(),
                                param.getBlockPosX(), param.getBlockPosY(), param.getBlockPosZ(),
                                param.getDataSource());
                        // On failure or a null payload, the event's color is left as DH set it.
                        if (sampled.success && sampled.payload != null) {
                            Color color = sampled.payload;
                            param.setColor(color.getAlpha(), color.getRed(), color.getGreen(), color.getBlue());
                            // The packed ARGB is stored per data source and position for
                            // DhLayerMesh, only when fractional meshes are active.
                            if (FRACTIONAL_MESHES) {
                                DhLayerMesh.rememberColor(param.getDataSource(), param.getBlockPosX(),
                                        param.getBlockPosY(), param.getBlockPosZ(), color.getRGB());
                            }
                            if (DhLayerMesh.VERIFY) {
                                COLOR_OVERRIDES.incrementAndGet();
                            }
                        }
                    }
                }
        );
        if (!colors.success) {
            throw new IllegalStateException("Geostep DH color registration failed: " + colors.message);
        }
        DhApiResult<Void> textures = DhApiEventRegister.on(DhApiBlockTextureOverrideEvent.class,
                new DhApiBlockTextureOverrideEvent() {
                    @Override
                    public void onBlockTextureOverridden(DhApiEventParam<EventParam> event) {
                        if (!IntegrationSettings.distantHorizons()) {
                            return;
                        }
                        String face = event.value.getFaceDirection().name();
                        Object object = event.value.getBlockStateWrapper().getWrappedMcObject();
                        if (!sampledTerrain(object)) {
                            return;
                        }
                        // With fractional meshes, side faces use the real partial state's texture.
                        // Top and bottom faces, and every face on other versions, use the
                        // full-height copy.
                        if (FRACTIONAL_MESHES && !face.equals("UP") && !face.equals("DOWN")) {
                            event.value.generateNewTextureFromBlock(event.value.getBlockStateWrapper(),
                                    event.value.getFaceDirection());
                            TEXTURE_OVERRIDES.incrementAndGet();
                            return;
                        }
                        // Only the first loaded level is needed to build the full-height appearance wrapper.
                        for (IDhApiLevelWrapper level : DhApi.Delayed.worldProxy.getAllLoadedLevelWrappers()) {
                            // The level only supplies context for the wrapper. With no loaded
                            // level the loop body never runs, so no texture is generated and the
                            // counter is not incremented.
                            IDhApiBlockStateWrapper wrapper = DhApi.Delayed.wrapperFactory.getBlockStateWrapper(
                                    new Object[]{appearance((BlockState) object)}, level);
                            event.value.generateNewTextureFromBlock(wrapper, event.value.getFaceDirection());
                            TEXTURE_OVERRIDES.incrementAndGet();
                            return;
                        }
                    }
                });
        // A failed texture registration also throws, leaving the earlier two listeners registered.
        if (!textures.success) {
            throw new IllegalStateException("Geostep DH texture registration failed: " + textures.message);
        }
    }
}
