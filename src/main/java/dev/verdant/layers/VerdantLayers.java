/*
 * Mod entry point that declares every registry entry: chunk data attachments, the layer
 * configuration component, the preset recipe and item, one layer block and item per material, the
 * mixed layer block with its block entity, and a creative tab. The static initializer fills LAYERS
 * and BASE_BLOCKS and queues the per-material entries when the class loads. The constructor then
 * binds each deferred register to the mod event bus and registers the common config. It also
 * registers the distanthorizons integration when that integration is enabled and the mod is
 * present.
 */
package dev.verdant.layers;

import com.mojang.serialization.Codec;

import dev.verdant.layers.compat.DistantHorizonsCompat;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

@Mod(VerdantLayers.ID)
public class VerdantLayers {
    /**
     * Namespace for every entry below; material grass, for example, becomes the block and item
     * grass_layer under this id.
     */
    public static final String ID = "verdantlayers";

    /**
     * Block entries are queued here and only built when the block registry fires, so their get()
     * is unusable before that.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(ID);
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, ID);
    /**
     * Packed BlockPos longs that TreeRootSupport leaves without roots; the check is a linear
     * List.contains. The default is an unmodifiable empty List.of(), so code that records
     * positions must store a new list rather than add to the default.
     */
    public static final Supplier<AttachmentType<List<Long>>> STRUCTURE_TERRAIN =
            ATTACHMENTS.register("structure_terrain", () -> AttachmentType
                    .<List<Long>>builder(() -> List.of()).serialize(Codec.LONG.listOf()).build());
    /**
     * The per-chunk integer tables below all save through TerrainDataCodec, and each defaults to
     * an unmodifiable empty list.
     */
    public static final Supplier<AttachmentType<List<Integer>>> ORIGINAL_HEIGHTS =
            ATTACHMENTS.register("original_heights", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final Supplier<AttachmentType<List<Integer>>> CARVED_CUT_BUDGETS =
            ATTACHMENTS.register("carved_cut_budgets", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final Supplier<AttachmentType<List<Integer>>> ORIGINAL_WATER_HEIGHTS =
            ATTACHMENTS.register("original_water_heights", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final Supplier<AttachmentType<List<Integer>>> CARVED_HEIGHTS =
            ATTACHMENTS.register("carved_heights", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final Supplier<AttachmentType<List<Integer>>> GRADED_HEIGHTS =
            ATTACHMENTS.register("graded_heights", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    /**
     * TreeRootSupport reads this only when it holds 256 entries, one per column at index z * 16 +
     * x. Integer.MIN_VALUE there means no cap; any other value is a height in eighths of a block.
     */
    public static final Supplier<AttachmentType<List<Integer>>> PENDING_CAPS =
            ATTACHMENTS.register("pending_caps", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final Supplier<AttachmentType<List<Integer>>> ROAD_HEIGHTS =
            ATTACHMENTS.register("road_heights", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    /**
     * String lists are saved with the plain string list codec.
     */
    public static final Supplier<AttachmentType<List<String>>> CARVED_MATERIALS = ATTACHMENTS.register(
            "carved_materials", () -> AttachmentType.<List<String>>builder(() -> List.of())
                    .serialize(Codec.STRING.listOf()).build());
    public static final Supplier<AttachmentType<List<String>>> ROAD_MATERIALS = ATTACHMENTS.register(
            "road_materials", () -> AttachmentType.<List<String>>builder(() -> List.of())
                    .serialize(Codec.STRING.listOf()).build());
    public static final Supplier<AttachmentType<List<Integer>>> SURFACE_PROFILES =
            ATTACHMENTS.register("surface_profiles", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    /** Pairs of column index and surface height still to be materialized. */
    public static final Supplier<AttachmentType<List<Integer>>> PENDING_SURFACES =
            ATTACHMENTS.register("pending_surfaces", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());

    /** Per-chunk surface index; not serialized. */
    public static final Supplier<AttachmentType<SurfaceProfiles.Index>> SURFACE_INDEX =
            ATTACHMENTS.register("surface_index", () -> AttachmentType.builder(SurfaceProfiles.Index::new).build());

    public static final Supplier<AttachmentType<List<Integer>>> SEALED_SURFACES =
            ATTACHMENTS.register("sealed_surfaces", () -> AttachmentType.<List<Integer>>builder(() -> List.of())
                    .serialize(TerrainDataCodec.CODEC).build());
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(ID);
    public static final DeferredRegister<DataComponentType<?>> COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, ID);
    /**
     * persistent saves the configuration with the item stack, networkSynchronized sends it to
     * clients, and cacheEncoding caches the encoded form.
     */
    public static final Supplier<DataComponentType<LayerConfiguration>> LAYER_CONFIGURATION =
            COMPONENTS.register("layer_configuration", () -> DataComponentType.<LayerConfiguration>builder()
                    .persistent(LayerConfiguration.CODEC)
                    .networkSynchronized(LayerConfiguration.STREAM_CODEC)
                    .cacheEncoding()
                    .build());
    public static final DeferredRegister<RecipeSerializer<?>> RECIPES =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, ID);
    /**
     * SimpleCraftingRecipeSerializer builds the recipe from its crafting category alone, so
     * LayerPresetRecipe is created with no other data.
     */
    public static final Supplier<RecipeSerializer<LayerPresetRecipe>> PRESET_RECIPE = RECIPES.register(
            "layer_preset", () -> new SimpleCraftingRecipeSerializer<>(LayerPresetRecipe::new));
    /**
     * The default component makes a fresh preset describe dirt, dirt, grass.
     * LAYER_CONFIGURATION.get() runs inside the factory when items are registered, not when this
     * class loads.
     */
    public static final Supplier<LayerPresetItem> LAYER_PRESET = ITEMS.register(
            "layer_preset", () -> new LayerPresetItem(new Item.Properties()
                    .component(LAYER_CONFIGURATION.get(),
                            new LayerConfiguration(List.of("dirt", "dirt", "grass")))));
    public static final DeferredRegister<BlockEntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, ID);
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    /**
     * Insertion-ordered, so the creative tab lists layers in the order that add and addBuilding
     * ran, keyed by material name.
     */
    public static final Map<String, DeferredBlock<TerrainLayerBlock>> LAYERS = new LinkedHashMap<>();
    /**
     * The block each material was derived from; addBuilding refuses a name that is already
     * present.
     */
    public static final Map<String, Block> BASE_BLOCKS = new LinkedHashMap<>();

    /**
     * Copies dirt and adds the same 0.5 strength, solid flag and random ticks that add gives each
     * material layer.
     */
    public static final DeferredBlock<MixedTerrainLayerBlock> MIXED_LAYER = BLOCKS.register("mixed_layer",
            () -> new MixedTerrainLayerBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DIRT)
                    .strength(0.5F).forceSolidOn().randomTicks()));
    /**
     * Only MIXED_LAYER may hold this entity; build(null) passes no data fixer type.
     */
    public static final Supplier<BlockEntityType<MixedLayerEntity>> MIXED_ENTITY = ENTITIES.register(
            "mixed_layer", () -> BlockEntityType.Builder.of(MixedLayerEntity::new, MIXED_LAYER.get()).build(null));

    static {
        // Runs when the class initializes, before the constructor binds the registers, so every
        // layer block, item and the tab are queued in time.
        add("grass", Blocks.GRASS_BLOCK);
        add("dirt", Blocks.DIRT);
        add("dirt_path", Blocks.DIRT_PATH);
        add("coarse_dirt", Blocks.COARSE_DIRT);
        add("rooted_dirt", Blocks.ROOTED_DIRT);
        add("podzol", Blocks.PODZOL);
        add("mycelium", Blocks.MYCELIUM);
        add("moss", Blocks.MOSS_BLOCK);
        add("sand", Blocks.SAND);
        add("red_sand", Blocks.RED_SAND);
        add("gravel", Blocks.GRAVEL);
        add("mud", Blocks.MUD);
        add("clay", Blocks.CLAY);
        add("stone", Blocks.STONE);
        add("farmland", Blocks.FARMLAND);
        // Terrain additions go through add, which uses put. Building additions run last and throw
        // on any name already taken, including all of the names above.
        TerrainMaterials.ADDITIONS.forEach(VerdantLayers::add);
        BuildingMaterials.ADDITIONS.forEach(VerdantLayers::addBuilding);

        // The icon and display lambdas run only when the tab is built, so
        // LAYERS.get("grass").get() is resolved after blocks exist.
        TABS.register("terrain", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.verdantlayers"))
                .icon(() -> new ItemStack(LAYERS.get("grass").get()))
                .displayItems((params, output) -> {
                    LAYERS.values().forEach(block -> output.accept(block.get()));
                    // Two ready-made presets follow the individual layers in the tab.
                    output.accept(LayerPresetItem.stack(
                            List.of("stone", "stone", "dirt", "dirt", "dirt", "grass")));
                    output.accept(LayerPresetItem.stack(
                            List.of("sandstone", "sandstone", "sand", "sand")));
                }).build());
    }

    private static void add(String material, Block baseBlock) {
        BASE_BLOCKS.put(material, baseBlock);
        // Ice is not copied in full; it gets its own ice map colour, slipperiness 0.98 and glass
        // sound instead.
        var properties = baseBlock == Blocks.ICE
                ? BlockBehaviour.Properties.of().mapColor(MapColor.ICE)
                        .friction(0.98F).sound(SoundType.GLASS)
                : BlockBehaviour.Properties.ofFullCopy(baseBlock);
        // Properties changes in place, so these settings reach the lambda below, which builds the
        // block only when the block registry fires.
        properties.strength(0.5F).forceSolidOn().randomTicks();
        DeferredBlock<TerrainLayerBlock> block = BLOCKS.register(material + "_layer",
                () -> baseBlock == Blocks.MAGMA_BLOCK
                        ? new MagmaTerrainLayerBlock(properties)
                        : new TerrainLayerBlock(material, properties));
        LAYERS.put(material, block);
        // The item id matches the block id, so each material has one block and one item named
        // material_layer.
        ITEMS.register(material + "_layer", () -> new LayerBlockItem(
                block.get(), new Item.Properties()));
    }

    private static void addBuilding(String material, Block baseBlock) {
        // putIfAbsent returns the block already stored when the name is taken, and that stops
        // startup with an exception.
        if (BASE_BLOCKS.putIfAbsent(material, baseBlock) != null) {
            throw new IllegalStateException("Duplicate layer material: " + material);
        }
        DeferredBlock<TerrainLayerBlock> block = BLOCKS.register(material + "_layer",
                () -> new BuildingLayerBlock(material,
                        BuildingMaterials.properties(material, baseBlock)));
        LAYERS.put(material, block);
        ITEMS.register(material + "_layer", () -> new LayerBlockItem(
                block.get(), new Item.Properties()));
    }

    public VerdantLayers(IEventBus modBus, ModContainer container) {
        // Each deferred register must be bound to the mod bus, or its queued entries are never
        // registered.
        ATTACHMENTS.register(modBus);
        COMPONENTS.register(modBus);
        RECIPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        TABS.register(modBus);
        // DistantHorizonsCompat.register runs only when the integration setting allows it and the
        // distanthorizons mod is loaded.
        if (IntegrationSettings.distantHorizons()
                && ModList.get().isLoaded("distanthorizons")) {
            DistantHorizonsCompat.register();
        }
        // COMMON config is loaded on both client and server.
        container.registerConfig(ModConfig.Type.COMMON, LayerConfig.SPEC);
    }
}
