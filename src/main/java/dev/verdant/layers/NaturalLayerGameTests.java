/*
 * Game tests for the natural terrain layers: the material palette, eighth-block collision,
 * underwater caps, snowfall coverage and magma behaviour. Each test picks one spot with position,
 * writes blocks directly with setBlock, then calls the layer code or block methods and checks the
 * resulting states. The tests share nothing but the level, so each one sets every block it later
 * reads.
 */
package dev.verdant.layers;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.enums.BubbleColumnDirection;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class NaturalLayerGameTests {
    /**
     * Keeps the X and Z of local (3, 3, 3) but moves Y to 20 below the build limit, clear of the
     * empty template. For example, a build limit of 320 gives Y 300.
     */
    private static BlockPos position(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(3, 3, 3)).atY(helper.getLevel().getMaxBuildHeight() - 20);
    }

    @GameTest(template = "empty")
    public static void naturalMaterialsHaveEveryFractionalHeight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);

        // The total of 45 must match the seventeen terracottas plus twenty-eight other materials
        // named in the message, so adding or removing an entry changes this count.
        helper.assertTrue(TerrainMaterials.ADDITIONS.size() == 45,
                "The expanded palette includes all seventeen terracottas and twenty-eight other solid natural materials");
        for (Map.Entry<String, Block> entry : TerrainMaterials.ADDITIONS.entrySet()) {
            String name = entry.getKey();
            // The map key must be exactly what the material lookup returns for that block's
            // default state, so keys and lookup cannot drift apart.
            helper.assertTrue(name.equals(TerrainMaterials.material(entry.getValue().defaultBlockState())),
                    "Base material uses an exact registered-block lookup: " + name);
            helper.assertTrue(VerdantLayers.LAYERS.containsKey(name),
                    "Every new natural material has a registered layer: " + name);
            // Covers every layer count from 1 to 8. For n = 3 the collision top must be 0.375; the
            // 1e-5 tolerance absorbs floating-point error in the shape bounds.
            for (int n = 1; n <= 8; n++) {
                BlockState state = VerdantLayers.LAYERS.get(name).get().defaultBlockState()
                    .setValue(TerrainLayerBlock.LAYERS, n);
                helper.assertTrue(Math.abs(state.getCollisionShape(level, pos, CollisionContext.empty())
                        .max(Direction.Axis.Y) - n / 8.0D) < 1.0E-5D,
                    "Natural layer collision uses eighth-block geometry: " + name + "/" + n);
                // A layer state must map back to the same material name as its full base block.
                helper.assertTrue(name.equals(TerrainMaterials.material(state)),
                    "Layer lookup preserves its natural material: " + name);
            }
        }
        // These blocks must all yield null, showing that the palette rejects non-natural and
        // hazardous blocks rather than accepting anything solid.
        for (Block block : new Block[] {
            Blocks.OAK_LOG, Blocks.OAK_PLANKS, Blocks.STONE_BRICKS, Blocks.DIAMOND_ORE,
            Blocks.COAL_ORE, Blocks.POWDER_SNOW, Blocks.BRAIN_CORAL_BLOCK
        }) {
            helper.assertTrue(TerrainMaterials.material(block.defaultBlockState()) == null,
                "Structures, ores, coral, and native powder-snow hazards are excluded: " + block);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void terracottaAndGeologicalBedsReceiveUnderwaterCaps(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);

        // A sample of terracottas and geological beds; each iteration rewrites both cells, so no
        // state carries over between materials.
        for (String name : new String[] {"terracotta", "red_terracotta", "orange_terracotta",
            "sandstone", "red_sandstone", "andesite", "tuff", "calcite", "smooth_basalt"}) {
            // UPDATE_CLIENTS sends the change to clients without neighbour updates, so nearby
            // blocks do not react before the pass runs.
            level.setBlock(pos, VerdantLayers.BASE_BLOCKS.get(name).defaultBlockState(), Block.UPDATE_CLIENTS);
            level.setBlock(pos.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            // The pass takes the chunk holding pos and must report true, meaning it changed the
            // column.
            helper.assertTrue(TerrainSmoothing.finishCoverageColumn(level.getChunkAt(pos), pos),
                "Exposed new material is covered underwater: " + name);
            BlockState cap = level.getBlockState(pos);
            // The exposed base block must become its own layer at 7 of 8 that holds a water
            // source.
            helper.assertTrue(cap.is(VerdantLayers.LAYERS.get(name).get())
                    && cap.getValue(TerrainLayerBlock.LAYERS) == 7
                    && cap.getFluidState().isSource(),
                "New underwater material uses a visible waterlogged cap: " + name);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void snowfallSitsOnEveryPartialTerrainHeight(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);
        // Resets grass and the air above at every height, so each snowfall check starts from bare
        // terrain.
        for (int n = 1; n <= 8; n++) {
            BlockState ground = VerdantLayers.LAYERS.get("grass").get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, n);
            level.setBlock(pos, ground, Block.UPDATE_CLIENTS);
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);

            // Later cases pass false and 10 where their messages say warm and bright, so true with
            // 0 is the cold, dark case that should snow.
            helper.assertTrue(LayerSnow.coverColumn(level.getChunkAt(pos), pos, true, 0),
                "Cold decorated terrain receives snowfall at height " + n);
            BlockState snow = level.getBlockState(pos.above());
            helper.assertTrue(snow.is(Blocks.SNOW) && snow.canSurvive(level, pos.above()),
                "Generated snowfall remains a supported native snow block");
            // The snow's vertical offset must equal n/8 - 1. For n = 3 that is -0.625, which
            // lowers the snow onto the 3/8-high surface. For n = 8 it is 0.
            helper.assertTrue(Math.abs(snow.getOffset(level, pos.above()).y() - (n / 8.0D - 1.0D)) < 1.0E-5D,
                "Snow visually meets its actual support instead of floating: " + n);
            // The grass state must be unchanged, layer count included.
            helper.assertTrue(level.getBlockState(pos).equals(ground),
                "Snowfall never changes the graded terrain beneath it");
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void snowfallPreservesWaterPlantsStructuresAndExistingSnow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);
        // Three layers of grass form the base for every case below.
        BlockState grass = VerdantLayers.LAYERS.get("grass").get().defaultBlockState()
            .setValue(TerrainLayerBlock.LAYERS, 3);

        // pos never changes, so one chunk lookup serves every call.
        LevelChunk chunk = level.getChunkAt(pos);
        level.setBlock(pos, grass, Block.UPDATE_CLIENTS);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The cell above is air here, so only the temperature flag and then the light value can
        // block snow.
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, false, 0), "Warm biomes do not receive generated snow");
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 10), "Bright light prevents generated snowfall as in vanilla");

        // Same height and air above, but waterlogged; it must still get no snow.
        level.setBlock(pos, grass.setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 0), "Waterlogged terrain stays underwater rather than generating snow");

        // Dry grass is restored so the poppy alone decides the result.
        level.setBlock(pos, grass, Block.UPDATE_CLIENTS);
        level.setBlock(pos.above(), Blocks.POPPY.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 0) && level.getBlockState(pos.above()).is(Blocks.POPPY),
            "The coverage pass preserves existing vegetation");

        // A five-layer snow block must survive with its depth unchanged.
        BlockState existing = Blocks.SNOW.defaultBlockState().setValue(BlockStateProperties.LAYERS, 5);
        level.setBlock(pos.above(), existing, Block.UPDATE_CLIENTS);
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 0) && level.getBlockState(pos.above()).equals(existing),
            "Existing native snow depth is preserved");

        // The air reset also clears the snow from the previous case.
        level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 0), "Terrain completion does not modify structure roofs");

        for (String name : new String[] {"ice", "packed_ice", "blue_ice"}) {
            // Default ice layer states with air still above; each must refuse snow.
            level.setBlock(pos, VerdantLayers.LAYERS.get(name).get().defaultBlockState(), Block.UPDATE_CLIENTS);
            helper.assertTrue(!LayerSnow.coverColumn(chunk, pos, true, 0),
                "Ice retains vanilla snow restrictions: " + name);
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void magmaLayersPreserveHotFloorDamageAndCarefulStepping(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);
        // The LAYERS map stores suppliers; the magma entry must be the specialised subclass.
        TerrainLayerBlock layer = VerdantLayers.LAYERS.get("magma_block").get();
        helper.assertTrue(layer instanceof MagmaTerrainLayerBlock,
            "Magma uses its specialized terrain-layer behavior");
        BlockState state = layer.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 4);
        // getBubbleColumnDirection is the NeoForge hook that decides which way a bubble column
        // above this block flows.
        helper.assertTrue(state.getBubbleColumnDirection() == BubbleColumnDirection.DOWNWARD,
            "Magma layers retain downward bubble-column support");
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);

        // stepOn is called directly with pos below, so the result does not depend on where the pig
        // actually stands.
        Pig pig = helper.spawn(EntityType.PIG, new BlockPos(3, 3, 3));
        float health = pig.getHealth();
        layer.stepOn(level, pos, state, pig);
        // One step must cost exactly one health point.
        helper.assertTrue(pig.getHealth() == health - 1.0F, "Stepping on a magma layer retains vanilla hot-floor damage");

        // Clearing the hurt cooldown means any second damage would show. Health still at health -
        // 1 then proves that sneaking prevented the hit.
        pig.invulnerableTime = 0;
        pig.setShiftKeyDown(true);
        layer.stepOn(level, pos, state, pig);
        helper.assertTrue(pig.getHealth() == health - 1.0F, "Stepping carefully avoids magma heat as in vanilla");
        // Removes the pig so it does not remain in the test area.
        pig.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 80)
    public static void underwaterMagmaLayersPreserveBubbleColumns(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = position(helper);
        // Four water sources stand above the magma cell, forming the column the test expects to
        // turn into bubbles.
        for (int dy = 1; dy <= 4; dy++) {
            level.setBlock(pos.above(dy), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        BlockState state = VerdantLayers.LAYERS.get("magma_block").get().defaultBlockState()
            .setValue(TerrainLayerBlock.LAYERS, 4)
            .setValue(TerrainLayerBlock.WATERLOGGED, true);
        // UPDATE_ALL, unlike the earlier UPDATE_CLIENTS writes, also notifies neighbours of the
        // placed magma cap.
        level.setBlock(pos, state, Block.UPDATE_ALL);

        // Checked once at tick 45, within the 80-tick timeout. Every one of the four water cells
        // must by then be a drag-down bubble column.
        helper.runAtTickTime(45L, () -> {
            for (int dy = 1; dy <= 4; dy++) {
                BlockState bubble = level.getBlockState(pos.above(dy));
                helper.assertTrue(bubble.is(Blocks.BUBBLE_COLUMN) && bubble.getValue(BubbleColumnBlock.DRAG_DOWN),
                    "Underwater magma makes supported downward bubbles above the partial terrain");
            }
            // The waterlogged partial cap itself must still hold source water after the columns
            // form.
            helper.assertTrue(level.getFluidState(pos).isSource(), "The partial magma cap keeps its source water");
            helper.succeed();
        });
    }
}
