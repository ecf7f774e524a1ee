/*
 * GameTest cases for how vanilla blocks sit on partial terrain layers. Narrow upright posts are
 * expected to shift down to the layer's top in model offset, outline, collision and ray picking.
 * Ordinary placed items are expected to raise the supporting layer to full height. Each test
 * writes a layer block at a fixed cell, then either sets blocks above it directly or places them
 * through a mock creative player's BlockItem.place. It then queries block-state geometry or
 * PlacedBlockSurface, whose offset and needsFullSupport methods are also called directly,
 * including at a position far from loaded chunks.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class GroundingGameTests {
    /**
     * Converts the test's relative (4,4,4) to world coordinates, then moves it to 30 below the
     * maximum build height so nothing generated sits around the support cell.
     */
    private static BlockPos ground(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(4, 4, 4)).atY(helper.getLevel().getMaxBuildHeight() - 30);
    }

    @GameTest(template = "empty")
    public static void narrowPostsRenderCollideAndTargetAtEveryLayerHeight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos support = ground(helper);
        // The narrow blocks expected to be lowered onto a partial layer: fences, a wall, a fence
        // gate, bars, a chain and two rods.
        Block[] posts = {
                Blocks.OAK_FENCE, Blocks.NETHER_BRICK_FENCE, Blocks.COBBLESTONE_WALL, Blocks.OAK_FENCE_GATE, Blocks.IRON_BARS,
                Blocks.CHAIN, Blocks.END_ROD, Blocks.LIGHTNING_ROD
        };

        // Each layer height from 1 to 8 is paired with each post. The support is rewritten and
        // four cells above are cleared every time, so the previous post cannot affect the next.
        for (int layer = 1; layer <= 8; layer++) {
            for (Block post : posts) {
                level.setBlock(support, VerdantLayers.LAYERS.get("grass").get().defaultBlockState()
                        .setValue(TerrainLayerBlock.LAYERS, layer), Block.UPDATE_CLIENTS);
                for (int y = 1; y <= 4; y++) {
                    level.setBlock(support.above(y), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
                BlockState placed = post.defaultBlockState();
                // The end rod and lightning rod carry FACING and are turned upward so they stand
                // as posts; blocks without that property are used as they are.
                if (placed.hasProperty(BlockStateProperties.FACING)) {
                    placed = placed.setValue(BlockStateProperties.FACING, Direction.UP);
                }
                level.setBlock(support.above(), placed, Block.UPDATE_CLIENTS);

                // The post sits one cell above the support, so its bottom must drop by one minus
                // the layer fraction; for layer 2 that is 2/8 - 1 = -0.75, putting the bottom at
                // the support's 0.25 height, and for layer 8 the shift is 0.
                double expected = layer / 8.0 - 1.0;
                // Renderers apply a model offset only to states that report an offset function, so
                // this must hold for the shift to be drawn.
                helper.assertTrue(placed.hasOffsetFunction(), "Optimized renderers see narrow block offsets: " + post);
                helper.assertTrue(Math.abs(placed.getOffset(level, support.above()).y - expected) < 1.0e-5,
                        "Post model reaches terrain surface: " + post + " layer " + layer);
                // The outline and collision shapes must start at the same height as the model
                // offset, so what is drawn, what is targeted and what is collided with line up.
                helper.assertTrue(Math.abs(placed.getShape(level, support.above(), CollisionContext.empty())
                                .min(Direction.Axis.Y) - expected) < 1.0e-5,
                        "Post outline reaches terrain surface: " + post);
                helper.assertTrue(Math.abs(placed.getCollisionShape(level, support.above())
                                .min(Direction.Axis.Y) - expected) < 1.0e-5,
                        "Post collision reaches terrain surface: " + post);

                // At layer 8 the post does not reach into the support cell, so only partial layers
                // need these in-cell checks.
                if (layer < 8) {
                    // A post can lie wholly inside the supporting terrain cell.
                    // This small box samples that region just above the layer top.
                    AABB renderedPost = new AABB(
                            support.getX() + 0.49, support.getY() + layer / 8.0 + 0.01, support.getZ() + 0.49,
                            support.getX() + 0.51, support.getY() + layer / 8.0 + 0.08, support.getZ() + 0.51);
                    // The sampled box lies in the support cell while the post belongs to the cell
                    // above, so this expects the collision lookup for that box to find the post
                    // anyway.
                    helper.assertTrue(!level.noCollision(null, renderedPost),
                            "Entity collision traversal sees the lowered post even while its bounds are inside the layer cell: " + post);

                    // The ray starts one block west of the support at 1/16 above the layer top,
                    // mid-cell in z, and runs three blocks east. It passes through the lowered
                    // post inside the support cell and must report the post's cell as the hit.
                    Vec3 start = Vec3.atLowerCornerOf(support).add(-1.0, layer / 8.0 + 0.0625, 0.5);
                    Vec3 end = start.add(3.0, 0.0, 0.0);
                    BlockHitResult hit = level.clip(new ClipContext(
                            start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, CollisionContext.empty()));
                    helper.assertTrue(hit.getBlockPos().equals(support.above()),
                            "Ray selects post in the support cell instead of missing lowered geometry: " + post);
                }
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void stackedNarrowPostsShareRootOffsetWithoutLoadingChunks(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos support = ground(helper);
        // A two-layer stone support gives a root offset of 2/8 - 1 = -0.75.
        level.setBlock(support, VerdantLayers.LAYERS.get("stone").get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, 2), Block.UPDATE_CLIENTS);

        Block[] posts = {Blocks.OAK_FENCE, Blocks.SPRUCE_FENCE, Blocks.CHAIN, Blocks.END_ROD};
        // Four different posts are stacked one to four cells up. Every segment, not just the
        // lowest, must report -0.75, so all of them line up with the bottom post's support.
        for (int y = 1; y <= posts.length; y++) {
            BlockState state = posts[y - 1].defaultBlockState();
            if (state.hasProperty(BlockStateProperties.FACING)) {
                state = state.setValue(BlockStateProperties.FACING, Direction.UP);
            }
            level.setBlock(support.above(y), state, Block.UPDATE_CLIENTS);
            helper.assertTrue(state.getOffset(level, support.above(y)).y == -0.75,
                    "Mixed narrow post segments retain one root displacement");
        }

        // A position ten million blocks out on x and z is far from the test area. The loaded-chunk
        // count taken before and after the offset query shows whether the query loaded its chunk.
        BlockPos unloaded = new BlockPos(10_000_000, support.getY(), 10_000_000);
        int loaded = level.getChunkSource().getLoadedChunksCount();
        helper.assertTrue(PlacedBlockSurface.offset(Blocks.OAK_FENCE.defaultBlockState(), level, unloaded) == 0.0,
                "Unloaded support has no fabricated offset");
        helper.assertTrue(level.getChunkSource().getLoadedChunksCount() == loaded,
                "A geometry query never requests or loads a missing chunk");
        helper.succeed();
    }

    /**
     * Places the block as a creative mock player clicking the top face of the support cell with a
     * stack of 8 of its item. The cast requires each block passed in to have a BlockItem, and the
     * method returns whether placement consumed the action.
     */
    private static boolean place(GameTestHelper helper, BlockPos support, Block block) {
        ServerLevel level = helper.getLevel();
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        ItemStack stack = new ItemStack(block.asItem(), 8);
        BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(support).add(0.5, 0.5, 0.5),
                Direction.UP, support, false);
        return ((BlockItem) block.asItem())
                .place(new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, stack, hit))
                .consumesAction();
    }

    @GameTest(template = "empty")
    public static void ordinaryItemsReceiveSolidSupportAndFailedPlacementPreservesTerrain(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos support = ground(helper);
        // Three layers, full moisture and a waterlogged state make it visible which of these
        // properties placement keeps or drops.
        BlockState farmland = VerdantLayers.LAYERS.get("farmland").get()
                .defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, 3)
                .setValue(TerrainLayerBlock.MOISTURE, 7)
                .setValue(TerrainLayerBlock.WATERLOGGED, true);

        // Ordinary blocks, including a container, a two-cell door and small items like torches and
        // rails, all of which are expected to raise the support to a full layer.
        Block[] fullItems = {Blocks.STONE, Blocks.CHEST, Blocks.OAK_LOG, Blocks.TORCH, Blocks.OAK_DOOR, Blocks.RAIL, Blocks.CANDLE};
        for (Block item : fullItems) {
            // The support is restored and two cells above are cleared on every pass, since the
            // door occupies two cells.
            level.setBlock(support, farmland, Block.UPDATE_CLIENTS);
            level.setBlock(support.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(support.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            helper.assertTrue(place(helper, support, item), "Ordinary item places above the terrain layer: " + item);
            BlockState placed = level.getBlockState(support);
            // The support must remain the same farmland layer block, now with 8 layers.
            helper.assertTrue(placed.is(farmland.getBlock()) && placed.getValue(TerrainLayerBlock.LAYERS) == 8,
                    "Placed item has a full solid terrain support: " + item);
            // Filling the layer keeps moisture 7 but must drop the water, since a full layer is a
            // solid cell.
            helper.assertTrue(placed.getValue(TerrainLayerBlock.MOISTURE) == 7
                            && level.getFluidState(support).isEmpty(),
                    "Completing support preserves moisture and cannot leave water inside a full solid block");
            helper.assertTrue(level.getBlockState(support.above()).is(item),
                    "Placed block is not replaced or visually offset");
            if (item == Blocks.CHEST) {
                helper.assertTrue(level.getBlockEntity(support.above()) instanceof ChestBlockEntity,
                        "Container remains a normal block entity");
            }
        }

        // Bedrock above the support blocks the placement, so the support must equal the original
        // three-layer, wet, waterlogged state in every property.
        level.setBlock(support, farmland, Block.UPDATE_CLIENTS);
        level.setBlock(support.above(), Blocks.BEDROCK.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(!place(helper, support, Blocks.STONE), "An obstructed ordinary item placement fails");
        helper.assertTrue(level.getBlockState(support).equals(farmland),
                "Failed placement leaves layer height, water and moisture exactly intact");

        // With the cell cleared, a fence is placed instead. As a narrow post it is lowered onto
        // the layer, so the support keeps its partial height.
        level.setBlock(support.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(place(helper, support, Blocks.OAK_FENCE), "Fence places on partial layer");
        helper.assertTrue(level.getBlockState(support).equals(farmland),
                "A grounded post preserves the original partial support rather than raising surrounding terrain");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void horizontalAndHangingPolesKeepVanillaGeometry(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos support = ground(helper);
        level.setBlock(support, VerdantLayers.LAYERS.get("stone").get()
                .defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 1), Block.UPDATE_CLIENTS);

        // A chain along X, an end rod facing down and a lightning rod facing east are poles that
        // do not stand upright on the ground.
        BlockState[] untouched = {
                Blocks.CHAIN.defaultBlockState().setValue(BlockStateProperties.AXIS, Direction.Axis.X),
                Blocks.END_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.DOWN),
                Blocks.LIGHTNING_ROD.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.EAST)
        };
        // On a one-layer support each of these must report offset 0 and need full support, the
        // same rule the ordinary items above follow.
        for (BlockState state : untouched) {
            helper.assertTrue(PlacedBlockSurface.offset(state, level, support.above()) == 0.0,
                    "Horizontal and ceiling-facing poles are not shifted off their attachment");
            helper.assertTrue(PlacedBlockSurface.needsFullSupport(state),
                    "Non-grounded pole placement uses the ordinary full-support rule");
        }
        helper.succeed();
    }
}
