/*
 * Drives layer blocks the way a player would, through item useOn, tool modification, stepOn and
 * loot drops, on the cells at and above FLOOR. Placement stacks one layer per click up to eight in
 * a cell. A different material turns the cell into the mixed block, whose MixedLayerEntity keeps
 * one material name per slice. A preset places a whole list of slices at once and spills into the
 * cell above. The other tests check the preset crafting recipe, the LayerConfiguration codecs, and
 * the blockstate, models, loot table and translation of each registered layer.
 */
package dev.verdant.layers;

import static dev.verdant.layers.TerrainLayerBlock.LAYERS;
import static dev.verdant.layers.TerrainLayerBlock.WATERLOGGED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Layer blocks, mixed stacks, presets and their recipe on the stand-in world, as a player uses them. */
class LayerBlocksTest {
    /**
     * Base position that the tests build on, together with the cells above it.
     */
    private static final BlockPos FLOOR = new BlockPos(0, 64, 0);
    /**
     * An instance field, so under JUnit's default per-method lifecycle each test starts with its
     * own empty level.
     */
    private final ServerLevel level = new ServerLevel();

    @BeforeAll
    static void start() {
        StandInLauncher.load();
    }

    /**
     * Returns the registered layer block for a material name such as dirt or grass.
     */
    private static TerrainLayerBlock layer(String material) {
        return VerdantLayers.LAYERS.get(material).get();
    }

    /**
     * Builds a use context with no player that clicks the top face of pos, from which useOn and
     * getToolModifiedState read the target position and face.
     */
    private UseOnContext click(ItemStack stack, BlockPos pos) {
        return new UseOnContext(level, null, InteractionHand.MAIN_HAND, stack, new BlockHitResult(Vec3.ZERO, Direction.UP, pos, false));
    }

    /** Uses the stack on the top face of the block at pos. */
    private InteractionResult use(ItemStack stack, BlockPos pos) {
        return stack.getItem().useOn(click(stack, pos));
    }

    @Test
    void layerItemsStackAcrossCellsAndKeepWaterBelowFullHeight() {
        // cell starts as a water source resting on stone.
        BlockPos cell = FLOOR.above();
        level.setBlockAndUpdate(FLOOR, Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(cell, Blocks.WATER.defaultBlockState());
        ItemStack dirt = new ItemStack(layer("dirt"), 64);
        // The first click, on the stone's top face, places a layer in cell, and the next six click
        // cell itself and add to it, which gives height 7.
        for (int i = 0; i < 7; i++) use(dirt, i == 0 ? FLOOR : cell);
        assertEquals(7, level.getBlockState(cell).getValue(LAYERS));
        // Below full height the water source survives inside the layer, and pigs cannot spawn
        // there.
        assertTrue(level.getFluidState(cell).isSource());
        assertFalse(level.getBlockState(cell).isValidSpawn(level, cell, EntityType.PIG));
        use(dirt, cell);
        BlockState full = level.getBlockState(cell);
        assertEquals(8, full.getValue(LAYERS));
        // At eight layers the block is full: the water is gone, it refuses new water and pigs can
        // spawn on it.
        assertTrue(full.getFluidState().isEmpty());
        assertFalse(layer("dirt").canPlaceLiquid(null, level, cell, full, Fluids.WATER));
        assertTrue(full.isValidSpawn(level, cell, EntityType.PIG));
        // A full layer takes no more: the next one starts a dry layer in the cell above.
        use(dirt, cell);
        assertEquals(layer("dirt").defaultBlockState(), level.getBlockState(cell.above()));
        // Nine uses took one item each: 64 − 9 = 55.
        assertEquals(55, dirt.getCount());
    }

    /**
     * Returns the state the block at pos reports for the tool ability, with null meaning the
     * ability does not apply; each call uses a fresh tool stack.
     */
    private BlockState convert(BlockPos pos, Item tool, ItemAbility ability) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock().getToolModifiedState(state, click(new ItemStack(tool), pos), ability, false);
    }

    @Test
    void shovelAndHoeConvertALayerAndKeepItsHeight() {
        level.setBlockAndUpdate(FLOOR, layer("grass").defaultBlockState().setValue(LAYERS, 5));
        // The height of 5 carries over to the converted block.
        assertEquals(layer("dirt_path").defaultBlockState().setValue(LAYERS, 5), convert(FLOOR, Items.WOODEN_SHOVEL, ItemAbilities.SHOVEL_FLATTEN));
        assertEquals(layer("farmland").defaultBlockState().setValue(LAYERS, 5), convert(FLOOR, Items.WOODEN_HOE, ItemAbilities.HOE_TILL));
        // A shovel asked to till is refused.
        assertNull(convert(FLOOR, Items.WOODEN_SHOVEL, ItemAbilities.HOE_TILL));
        // A plant on top blocks flattening, so the path conversion now gives null.
        level.setBlockAndUpdate(FLOOR.above(), Blocks.POPPY.defaultBlockState());
        assertNull(convert(FLOOR, Items.WOODEN_SHOVEL, ItemAbilities.SHOVEL_FLATTEN));
    }

    @Test
    void magmaTopSliceHurtsAWalkingEntityButNotASneakingOne() {
        // A two-slice stack with magma as the top slice.
        MixedLayers.set(level, FLOOR, List.of("stone", "magma_block"), false);
        BlockState state = level.getBlockState(FLOOR);
        Pig pig = EntityType.PIG.create(level);
        state.getBlock().stepOn(level, FLOOR, state, pig);
        assertEquals(19.0F, pig.getHealth());
        // invulnerableTime is reset so a second hit could land; health staying at 19 shows that
        // sneaking prevents the damage.
        pig.invulnerableTime = 0;
        pig.setShiftKeyDown(true);
        state.getBlock().stepOn(level, FLOOR, state, pig);
        assertEquals(19.0F, pig.getHealth());
    }

    @Test
    void otherLayerItemsMakeAMixedStackThatIsSavedSyncedAndDroppedPerSlice() {
        // A waterlogged dirt layer of height 2; adding sand and then gravel turns it into the
        // mixed block and keeps the water.
        level.setBlockAndUpdate(FLOOR, layer("dirt").defaultBlockState().setValue(LAYERS, 2).setValue(WATERLOGGED, true));
        use(new ItemStack(layer("sand")), FLOOR);
        use(new ItemStack(layer("gravel")), FLOOR);
        BlockState state = level.getBlockState(FLOOR);
        assertTrue(state.is(VerdantLayers.MIXED_LAYER.get()) && state.getValue(WATERLOGGED));
        var entity = (MixedLayerEntity) level.getBlockEntity(FLOOR);
        List<String> slices = List.of("dirt", "dirt", "sand", "gravel");
        // Slices are listed bottom to top, one per layer.
        assertEquals(slices, MixedLayers.slices(level, FLOOR, state));
        // Copies rebuilt from the save tag and from the client update tag must both carry the same
        // list, the second one in the model data used for rendering.
        var saved = new MixedLayerEntity(FLOOR, state);
        saved.loadWithComponents(entity.saveWithoutMetadata(null), null);
        var synced = new MixedLayerEntity(FLOOR, state);
        synced.handleUpdateTag(entity.getUpdateTag(null), null);
        assertEquals(slices, saved.slices());
        assertEquals(slices, synced.getModelData().get(MixedLayerEntity.SLICES));
        var drops = state.getDrops(new LootParams.Builder(level).withOptionalParameter(LootContextParams.BLOCK_ENTITY, entity));
        // The two dirt slices drop as a single stack of 2, followed by sand and gravel in slice
        // order.
        assertEquals(List.of("dirt_layer 2", "sand_layer 1", "gravel_layer 1"),
                drops.stream().map(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath() + " " + stack.getCount()).toList());
        // A stack whose entity holds no slices yet (a client before its data, /setblock) is its own material.
        BlockPos bare = FLOOR.above(2);
        level.setBlockAndUpdate(bare, VerdantLayers.MIXED_LAYER.get().defaultBlockState().setValue(LAYERS, 3));
        // With height 3 and no stored slices, the list still has one entry per layer.
        assertEquals(List.of("dirt", "dirt", "dirt"), MixedLayers.slices(level, bare, level.getBlockState(bare)));
    }

    @Test
    void presetPlacesItsSlicesAndRefusesABlockedCell() {
        BlockPos cell = FLOOR.above();
        level.setBlockAndUpdate(FLOOR, Blocks.STONE.defaultBlockState());
        // Using the preset on the stone's top face fills cell with its three slices, bottom to
        // top.
        use(LayerPresetItem.stack(List.of("stone", "dirt", "grass")), FLOOR);
        assertEquals(List.of("stone", "dirt", "grass"), MixedLayers.slices(level, cell, level.getBlockState(cell)));
        // Eight more slices on the three need the cell above as well: a stone there refuses them all.
        ItemStack sand = LayerPresetItem.stack(Collections.nCopies(8, "sand"));
        level.setBlockAndUpdate(cell.above(), Blocks.STONE.defaultBlockState());
        // Refusal is all or nothing: cell keeps its three layers.
        assertEquals(InteractionResult.FAIL, use(sand, cell));
        assertEquals(3, level.getBlockState(cell).getValue(LAYERS));
        level.setBlockAndUpdate(cell.above(), Blocks.AIR.defaultBlockState());
        use(sand, cell);
        assertEquals(List.of("stone", "dirt", "grass", "sand", "sand", "sand", "sand", "sand"),
                MixedLayers.slices(level, cell, level.getBlockState(cell)));
        // The three extra slices land as a plain sand layer of height 3, and the single preset
        // stack is used up.
        assertEquals(layer("sand").defaultBlockState().setValue(LAYERS, 3), level.getBlockState(cell.above()));
        assertTrue(sand.isEmpty());
    }

    @SuppressWarnings("unchecked")
    @Test
    void recipeMakesAPresetFromTwoToEightLayerItemsInGridOrder() {
        // The cast relies on PRESET_RECIPE holding a SimpleCraftingRecipeSerializer, hence the
        // suppressed warning.
        var recipe = ((SimpleCraftingRecipeSerializer<LayerPresetRecipe>) VerdantLayers.PRESET_RECIPE.get()).create(CraftingBookCategory.MISC);
        ItemStack dirt = new ItemStack(layer("dirt")), sand = new ItemStack(layer("sand")), none = ItemStack.EMPTY;
        // Sand is at row 0, column 1 and dirt at row 2, column 0, so reading the grid row by row
        // puts sand first.
        CraftingInput two = CraftingInput.of(3, 3, List.of(none, sand, none, none, none, none, dirt, none, none));
        assertEquals(List.of("sand", "dirt"), LayerPresetItem.configuration(recipe.assemble(two, null)).materials());
        // Eight dirt around an empty centre is the largest count and matches, while nine fill the
        // grid and are refused.
        assertTrue(recipe.matches(CraftingInput.of(3, 3, List.of(dirt, dirt, dirt, dirt, none, dirt, dirt, dirt, dirt)), level));
        assertFalse(recipe.matches(CraftingInput.of(3, 3, Collections.nCopies(9, dirt)), level));
        // One item is below the two-item minimum, and a non-layer item such as a water bucket
        // makes the whole grid fail.
        assertFalse(recipe.matches(CraftingInput.of(2, 1, List.of(dirt, none)), level));
        assertFalse(recipe.matches(CraftingInput.of(3, 1, List.of(dirt, sand, new ItemStack(Items.WATER_BUCKET))), level));
    }

    @Test
    void layerConfigurationCodecsRoundTripAndRejectUnknownNames() {
        var config = new LayerConfiguration(List.of("stone", "grass"));
        var tag = LayerConfiguration.CODEC.encodeStart(NbtOps.INSTANCE, config).getOrThrow();
        assertEquals(config, LayerConfiguration.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow());
        // A plain string list, the same shape as an encoded configuration, holding a name that is
        // not a layer material, so parsing must fail.
        var unknown = Codec.STRING.listOf().encodeStart(NbtOps.INSTANCE, List.of("stone", "lava")).getOrThrow();
        assertFalse(LayerConfiguration.CODEC.parse(NbtOps.INSTANCE, unknown).isSuccess());
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        LayerConfiguration.STREAM_CODEC.encode(buffer, config);
        assertEquals(config, LayerConfiguration.STREAM_CODEC.decode(buffer));
        // The round trip drained the buffer, so the next decode reads only these appended bytes,
        // which name the mixed block by its registry id; decoding them must throw.
        buffer.writeByte(1).writeVarInt(BuiltInRegistries.BLOCK.getId(VerdantLayers.MIXED_LAYER.get()));
        assertThrows(DecoderException.class, () -> LayerConfiguration.STREAM_CODEC.decode(buffer));
    }

    /**
     * Reads a classpath resource as UTF-8 text and fails with the path as the message when it is
     * absent; several callers use it only to assert that a file exists.
     */
    private static String resource(String path) throws IOException {
        try (InputStream in = LayerBlocksTest.class.getResourceAsStream(path)) {
            assertNotNull(in, path);
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void everyLayerHasItsResourcesAndEveryNamedKeyATranslation() throws IOException {
        String lang = resource("/assets/verdantlayers/lang/en_us.json");
        // The block and item of each material share the name material_layer, so dirt gives
        // dirt_layer.
        for (String name : VerdantLayers.LAYERS.keySet().stream().map(material -> material + "_layer").toList()) {
            // Every verdantlayers:block model that the blockstate names must exist under
            // models/block.
            var models = Pattern.compile("verdantlayers:block/(\\w+)").matcher(resource("/assets/verdantlayers/blockstates/" + name + ".json"));
            while (models.find()) resource("/assets/verdantlayers/models/block/" + models.group(1) + ".json");
            resource("/assets/verdantlayers/models/item/" + name + ".json");
            resource("/data/verdantlayers/loot_table/blocks/" + name + ".json");
            assertTrue(lang.contains("\"block.verdantlayers." + name + "\""), name);
        }
        for (GenerationMode mode : GenerationMode.values())
            assertTrue(lang.contains("\"geostep.settings.threading." + mode.key() + ".tooltip\""), mode.key());
        // The recipe file must contain the serializer's registry id in quotes.
        assertTrue(resource("/data/verdantlayers/recipe/layer_preset.json")
                .contains('"' + BuiltInRegistries.RECIPE_SERIALIZER.getKey(VerdantLayers.PRESET_RECIPE.get()).toString() + '"'));
    }
}
