/*
 * Checks the mod's start after StandInLauncher.load. Every material in VerdantLayers.LAYERS must
 * have its block and a BlockItem registered under the same material_layer id. The shared block,
 * block entity, item, data component, recipe serializer and attachment entries must be registered,
 * and the common config must hold its defaults. The terrain creative tab must list every layer
 * item in LAYERS order, followed by two preset items with fixed material lists.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod start on the stand-in launcher: every registration the mod makes lands in its registry. */
class ModStartTest {
    /**
     * Loads once for the whole class, before either test.
     */
    @BeforeAll
    static void start() {
        StandInLauncher.load();
    }

    /**
     * Builds ids in the mod's namespace, such as grass_layer for the grass material.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(VerdantLayers.ID, path);
    }

    @Test
    void startRegistersEveryLayerItsItemAndTheSharedEntries() {
        // 15 base terrain materials, then the terrain and building additions, each once.
        assertEquals(15 + TerrainMaterials.ADDITIONS.size() + BuildingMaterials.ADDITIONS.size(), VerdantLayers.LAYERS.size());
        // Block, item and the block's asItem must be the very same instances, so each check uses
        // assertSame.
        VerdantLayers.LAYERS.forEach((material, block) -> {
            assertSame(block.get(), BuiltInRegistries.BLOCK.get(id(material + "_layer")));
            var item = assertInstanceOf(BlockItem.class, BuiltInRegistries.ITEM.get(id(material + "_layer")));
            assertSame(block.get(), item.getBlock());
            assertSame(item, block.get().asItem());
        });
        // Magma gets its own layer subclass, and every building addition gets BuildingLayerBlock.
        assertInstanceOf(MagmaTerrainLayerBlock.class, VerdantLayers.LAYERS.get("magma_block").get());
        BuildingMaterials.ADDITIONS.keySet().forEach(material ->
                assertInstanceOf(BuildingLayerBlock.class, VerdantLayers.LAYERS.get(material).get()));
        assertSame(VerdantLayers.MIXED_LAYER.get(), BuiltInRegistries.BLOCK.get(id("mixed_layer")));
        // The mixed layer's block entity type accepts the mixed layer's default state.
        assertTrue(VerdantLayers.MIXED_ENTITY.get().isValid(VerdantLayers.MIXED_LAYER.get().defaultBlockState()));
        assertSame(VerdantLayers.LAYER_PRESET.get(), BuiltInRegistries.ITEM.get(id("layer_preset")));
        assertSame(VerdantLayers.LAYER_CONFIGURATION.get(), BuiltInRegistries.DATA_COMPONENT_TYPE.get(id("layer_configuration")));
        assertSame(VerdantLayers.PRESET_RECIPE.get(), BuiltInRegistries.RECIPE_SERIALIZER.get(id("layer_preset")));
        for (var attachment : List.of(VerdantLayers.STRUCTURE_TERRAIN, VerdantLayers.PENDING_CAPS, VerdantLayers.SURFACE_INDEX)) {
            assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.getKey(attachment.get()) != null);
        }
        // The common config is loaded with its defaults.
        assertTrue(LayerConfig.ENABLED.get());
        assertEquals(3, LayerConfig.RADIUS.get());
    }

    @Test
    void creativeTabListsEveryLayerThenTheTwoPresets() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(id("terrain"));
        // The contents are built before they are read; the flag passed is false.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        List<ItemStack> items = new ArrayList<>(tab.getDisplayItems());
        assertEquals(VerdantLayers.LAYERS.size() + 2, items.size());
        var layers = VerdantLayers.LAYERS.values().stream().map(block -> block.get().asItem()).toList();
        // Layer items come first, in the iteration order of LAYERS.
        assertEquals(layers, items.subList(0, layers.size()).stream().map(ItemStack::getItem).toList());
        // The first preset after the layers stacks stone, dirt and grass; the last one stacks
        // sandstone and sand.
        assertEquals(List.of("stone", "stone", "dirt", "dirt", "dirt", "grass"),
                items.get(layers.size()).<LayerConfiguration>get(VerdantLayers.LAYER_CONFIGURATION.get()).materials());
        assertEquals(List.of("sandstone", "sandstone", "sand", "sand"),
                items.getLast().<LayerConfiguration>get(VerdantLayers.LAYER_CONFIGURATION.get()).materials());
    }
}
