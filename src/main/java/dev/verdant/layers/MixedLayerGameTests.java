/*
 * These game tests check mixed terrain layer stacks, where one block column holds an ordered list
 * of material slices. They cover placing layer items of different materials into one stack, saving
 * and syncing the slice palette, drops and pick block, filling a stack when an ordinary block is
 * placed on top, and which plants can grow on the exposed top slice. Each test builds its own
 * setup at the column returned by ground. Placements go through BlockItem.place, using a
 * BlockPlaceContext from context with a mock player. Results are read back through
 * MixedLayers.slices, the LAYERS, WATERLOGGED and MOISTURE properties, and the fluid state. The
 * tests share no state, and each one ends with helper.succeed after its assertions.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "empty" is used exactly as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class MixedLayerGameTests {
    /**
     * Converts the test-relative column (4, 4, 4) to an absolute position, then moves it to 30
     * blocks below the build limit. This leaves the cells above free for stacks that grow several
     * blocks high.
     */
    private static BlockPos ground(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(4, 4, 4)).atY(helper.getLevel().getMaxBuildHeight() - 30);
    }

    /**
     * Reads the block state at the position and passes it to MixedLayers.slices, which returns the
     * materials from bottom to top as the tests compare them.
     */
    private static List<String> slices(GameTestHelper helper, BlockPos position) {
        return MixedLayers.slices(helper.getLevel(), position, helper.getLevel().getBlockState(position));
    }

    /**
     * Builds a click at the horizontal center of the clicked block, at the height of its visible
     * top. For a layer block with 3 layers, the height is 3 / 8.0 = 0.375; for any other block it
     * is 1.0.
     */
    private static BlockPlaceContext context(GameTestHelper helper, BlockPos clicked, Direction face, ItemStack stack, GameType mode) {
        ServerLevel level = helper.getLevel();
        BlockState clickedState = level.getBlockState(clicked);
        double height = clickedState.getBlock() instanceof TerrainLayerBlock
                ? clickedState.getValue(TerrainLayerBlock.LAYERS) / 8.0
                : 1.0;
        BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(clicked).add(0.5, height, 0.5), face, clicked, false);
        Player player = helper.makeMockPlayer(mode);
        // An adventure-mode mock player still gets the build ability cleared here, so that the
        // placement permission check refuses the edit.
        if (mode == GameType.ADVENTURE) {
            player.getAbilities().mayBuild = false;
        }
        return new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, stack, hit);
    }

    @GameTest(template = "empty")
    public static void alternatingLayerItemsStackTwentySlicesAcrossCells(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos base = ground(helper);
        // Stone under the first cell gives the stack a full block to rest on.
        level.setBlock(base.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Clears the first cell and the four cells above it, so the 20 slices have room and the
        // air check at the end is meaningful.
        for (int cell = 0; cell <= 4; cell++) {
            level.setBlock(base.above(cell), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The stack starts as one waterlogged sand slice. This lets the loop check that water is
        // removed once a cell fills up.
        level.setBlock(base, VerdantLayers.LAYERS.get("sand").get().defaultBlockState()
                .setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);

        String[] materials = {"sand", "dirt", "grass", "gravel", "clay"};
        List<String> expected = new ArrayList<>();
        expected.add("sand");
        for (int count = 2; count <= 20; count++) {
            // Cycles through the materials starting with dirt. For example, count 2 gives index 1
            // (dirt), and count 6 gives index 5 % 5 = 0 (sand). The expected list therefore
            // repeats sand, dirt, grass, gravel, clay.
            String material = materials[(count - 1) % materials.length];
            TerrainLayerBlock block = VerdantLayers.LAYERS.get(material).get();
            ItemStack stack = new ItemStack(block.asItem(), 64);
            // Clicks the topmost partly filled cell. Counts 2 to 9 click the base, 10 to 17 click
            // base+1, and 18 to 20 click base+2, because each cell holds eight slices.
            BlockPos clicked = base.above((count - 2) / 8);
            // The first placement clicks the east side, not the top. The check that follows
            // expects 2 layers in the base, so a side click must still add to the stack.
            Direction face = count == 2 ? Direction.EAST : Direction.UP;
            helper.assertTrue(block.asItem() instanceof LayerBlockItem,
                    "Every material item participates in mixed stacking");
            helper.assertTrue(((BlockItem) block.asItem()).place(context(helper, clicked, face, stack, GameType.CREATIVE))
                            .consumesAction(),
                    "Alternating item placement succeeds at slice " + count);
            expected.add(material);

            // Checks every occupied cell. Cell k holds min(8, count - 8k) layers. At count 20,
            // cells 0 and 1 hold 8 each, and cell 2 holds 4 with slices 16 to 19 of the expected
            // list.
            for (int cell = 0; cell <= (count - 1) / 8; cell++) {
                BlockPos pos = base.above(cell);
                BlockState state = level.getBlockState(pos);
                int layers = Math.min(8, count - cell * 8);
                helper.assertTrue(state.getValue(TerrainLayerBlock.LAYERS) == layers,
                        "The stack advances across block boundaries with no vertical gap");
                helper.assertTrue(slices(helper, pos).equals(expected.subList(cell * 8, cell * 8 + layers)),
                        "Every deposited material retains bottom-to-top order");
                // The collision top must match the layer count. For example, 4 layers give 4 / 8.0
                // = 0.5.
                helper.assertTrue(state.getCollisionShape(level, pos).max(Direction.Axis.Y) == layers / 8.0,
                        "Collision follows the whole mixed stack height");
                // Only full cells are checked for water. A partial stack keeps its source, as the
                // next test shows.
                if (layers == 8) {
                    helper.assertTrue(level.getFluidState(pos).isEmpty()
                                    && !state.getValue(TerrainLayerBlock.WATERLOGGED),
                            "Completing any cell clears source water at slice " + count);
                }
            }
        }
        // 20 slices = 8 + 8 + 4, so the stack fills cells 0 to 2 and the fourth cell must still be
        // air.
        helper.assertTrue(level.getBlockState(base.above(3)).isAir(),
                "Twenty slices occupy precisely three cells");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void mixedPlacementConsumesOneItemAndRejectsUnauthorizedEdits(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos position = ground(helper);
        // Two waterlogged sand layers give a partial stack that keeps its water source when one
        // more layer is added.
        level.setBlock(position, VerdantLayers.LAYERS.get("sand").get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, 2).setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);

        TerrainLayerBlock dirt = VerdantLayers.LAYERS.get("dirt").get();
        ItemStack stack = new ItemStack(dirt.asItem(), 12);
        helper.assertTrue(((BlockItem) dirt.asItem()).place(context(helper, position, Direction.UP, stack, GameType.SURVIVAL))
                        .consumesAction(),
                "Survival player can add a different material");
        // Starting from 12 items, one survival placement must leave 11, and must add dirt on top
        // of the two sand slices.
        helper.assertTrue(stack.getCount() == 11 && slices(helper, position).equals(List.of("sand", "sand", "dirt")),
                "One placed layer consumes exactly one matching item");
        helper.assertTrue(level.getFluidState(position).isSource(),
                "A partial mixed stack preserves its existing source water");

        // Captures the state and palette before the refused edit, so the check afterwards can show
        // that nothing changed.
        BlockState rejectedBefore = level.getBlockState(position);
        List<String> rejectedSlices = slices(helper, position);
        ItemStack forbidden = new ItemStack(dirt.asItem(), 8);
        helper.assertTrue(!((BlockItem) dirt.asItem()).place(context(helper, position, Direction.UP, forbidden, GameType.ADVENTURE))
                        .consumesAction(),
                "An unauthorized adventure-mode edit is refused");
        helper.assertTrue(level.getBlockState(position).equals(rejectedBefore)
                        && slices(helper, position).equals(rejectedSlices)
                        && forbidden.getCount() == 8,
                "Rejected mixed placement changes neither palette, height, water nor item count");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void mixedPalettesPersistAndDropsReturnEveryMaterial(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos position = ground(helper);
        List<String> expected = List.of("sand", "dirt", "sand", "grass", "gravel", "grass");
        // Six slices with the final flag set to true. The fluid assertion at the end of this test
        // expects source water here.
        MixedLayers.set(level, position, expected, true);

        BlockState state = level.getBlockState(position);
        MixedLayerEntity source = (MixedLayerEntity) level.getBlockEntity(position);
        // Full metadata includes the block entity's type id, which BlockEntity.loadStatic needs to
        // create the right entity class.
        CompoundTag saved = source.saveWithFullMetadata(level.registryAccess());
        BlockEntity loaded = BlockEntity.loadStatic(position, state, saved, level.registryAccess());
        helper.assertTrue(loaded instanceof MixedLayerEntity restored && restored.slices().equals(expected),
                "Saved block entity restores exact ordered materials using the normal Minecraft loader");

        // Loads the update tag into a fresh entity, the way a client receives a block update.
        CompoundTag update = source.getUpdateTag(level.registryAccess());
        MixedLayerEntity client = new MixedLayerEntity(position, state);
        client.loadWithComponents(update, level.registryAccess());
        helper.assertTrue(client.slices().equals(expected),
                "Client block-entity update preserves all rendered material slices");
        helper.assertTrue(client.getModelData().get(MixedLayerEntity.SLICES).equals(expected),
                "The renderer receives the restored palette");

        // Passing the block entity lets the drops depend on its palette. The six slices should
        // give six items in total.
        List<ItemStack> drops = Block.getDrops(state, level, position, source);
        helper.assertTrue(drops.stream().mapToInt(ItemStack::getCount).sum() == expected.size(),
                "Breaking a mixed stack returns exactly one layer item per slice");
        // Per-material counts from the expected list are sand 2, dirt 1, grass 2 and gravel 1.
        for (String material : List.of("sand", "dirt", "grass", "gravel")) {
            int expectedAmount = (int) expected.stream().filter(material::equals).count();
            int actualAmount = drops.stream()
                    .filter(drop -> drop.is(VerdantLayers.LAYERS.get(material).get().asItem()))
                    .mapToInt(ItemStack::getCount)
                    .sum();
            helper.assertTrue(actualAmount == expectedAmount, "Drops retain the deposited material identity: " + material);
        }
        // Grass is the last slice in the expected list, so it is the exposed top material.
        helper.assertTrue(state.getBlock().getCloneItemStack(level, position, state)
                        .is(VerdantLayers.LAYERS.get("grass").get().asItem()),
                "Pick block returns the exposed top material");
        helper.assertTrue(level.getFluidState(position).isSource(),
                "Saving and querying drops do not remove a partial stack's water");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void ordinaryPlacementCompletesMixedSupportAndFailureRestoresExactPalette(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos position = ground(helper);
        List<String> materials = List.of("sand", "dirt", "grass");
        // Three waterlogged slices with moisture 7. The test checks whether completing the stack
        // keeps these values.
        MixedLayers.set(level, position, materials, true);
        level.setBlock(position, level.getBlockState(position).setValue(TerrainLayerBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
        level.setBlock(position.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

        ItemStack stone = new ItemStack(Blocks.STONE.asItem(), 8);
        // Placing stone on top of a 3-layer mixed stack should fill that stack to a full cell
        // before the stone goes in above it.
        helper.assertTrue(((BlockItem) Blocks.STONE.asItem()).place(context(helper, position, Direction.UP, stone, GameType.CREATIVE))
                        .consumesAction(),
                "Ordinary block places above a mixed support");
        BlockState completed = level.getBlockState(position);
        helper.assertTrue(completed.getValue(TerrainLayerBlock.LAYERS) == 8
                        && completed.getValue(TerrainLayerBlock.MOISTURE) == 7
                        && level.getFluidState(position).isEmpty(),
                "Completed mixed support is solid, dry and retains moisture");
        // The five added slices copy the top material, grass, and the three original slices stay
        // below them.
        helper.assertTrue(slices(helper, position).equals(
                        List.of("sand", "dirt", "grass", "grass", "grass", "grass", "grass", "grass")),
                "Support fills with its top material while retaining every lower deposited slice");

        // Rebuilds the same partial stack for the failure case.
        MixedLayers.set(level, position, materials, true);
        level.setBlock(position, level.getBlockState(position).setValue(TerrainLayerBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
        // Bedrock above blocks the placement, so the support completion has to be rolled back.
        level.setBlock(position.above(), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        BlockState before = level.getBlockState(position);
        // Taken before the failed placement, then reused below to check that completeSupport
        // followed by restore brings back the saved state and palette.
        MixedLayers.SupportSnapshot snapshot = MixedLayers.snapshot(level, position);
        helper.assertTrue(!((BlockItem) Blocks.STONE.asItem()).place(context(helper, position, Direction.UP, stone, GameType.CREATIVE))
                        .consumesAction(),
                "Obstructed ordinary placement fails on mixed support");
        helper.assertTrue(level.getBlockState(position).equals(before)
                        && slices(helper, position).equals(materials)
                        && level.getFluidState(position).isSource(),
                "Rollback restores the exact mixed state, source water, moisture and ordered materials");
        MixedLayers.completeSupport(level, position);
        MixedLayers.restore(level, position, snapshot);
        helper.assertTrue(level.getBlockState(position).equals(before)
                        && slices(helper, position).equals(materials),
                "The support transaction also round-trips its snapshot directly");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void plantsUseExposedMixedSoilAndStayAtItsHeight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos position = ground(helper);
        // Stone at the bottom and farmland on top, without water, so only the exposed top slice
        // should count as soil.
        MixedLayers.set(level, position, List.of("stone", "sand", "farmland"), false);
        level.setBlock(position, level.getBlockState(position).setValue(TerrainLayerBlock.MOISTURE, 7), Block.UPDATE_CLIENTS);
        BlockState farmland = level.getBlockState(position);
        BlockState wheat = Blocks.WHEAT.defaultBlockState();
        level.setBlock(position.above(), wheat, Block.UPDATE_CLIENTS);

        helper.assertTrue(wheat.canSurvive(level, position.above()),
                "Crop soil rules use the exposed farmland instead of buried sand or stone");
        helper.assertTrue(farmland.isFertile(level, position),
                "Moist mixed farmland is fertile for crop growth");
        // Three layers reach 3 / 8 = 0.375 of the cell, so a plant above is lowered by 1 - 0.375 =
        // 0.625 to rest on the stack's surface.
        helper.assertTrue(wheat.getOffset(level, position.above()).y == -0.625,
                "Crops touch the mixed stack surface");
        helper.assertTrue(MixedLayers.topState(level, position, farmland).is(VerdantLayers.LAYERS.get("farmland").get())
                        && MixedLayers.topState(level, position, farmland).getValue(TerrainLayerBlock.MOISTURE) == 7,
                "Top-state queries retain soil type and moisture");

        // Same height but farmland at the bottom and stone on top, so the crop should no longer
        // survive.
        MixedLayers.set(level, position, List.of("farmland", "dirt", "stone"), false);
        helper.assertTrue(!wheat.canSurvive(level, position.above()),
                "Buried farmland cannot sustain a crop through an exposed stone cap");

        MixedLayers.set(level, position, List.of("stone", "dirt", "grass"), false);
        BlockState flower = Blocks.DANDELION.defaultBlockState();
        level.setBlock(position.above(), flower, Block.UPDATE_CLIENTS);
        helper.assertTrue(flower.canSurvive(level, position.above())
                        && flower.getOffset(level, position.above()).y == -0.625,
                "Flowers use exposed grass and remain grounded on mixed terrain");

        // The same grass-topped stack, now waterlogged through the final flag, must refuse the
        // dandelion.
        MixedLayers.set(level, position, List.of("stone", "dirt", "grass"), true);
        helper.assertTrue(!flower.canSurvive(level, position.above()),
                "An exposed waterlogged mixed soil still rejects terrestrial plants");
        helper.succeed();
    }
}
