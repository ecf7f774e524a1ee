/*
 * Game tests for layered terrain. The pure terracing math is driven by synthetic height fields
 * given as IntBinaryOperator lambdas: SlopeTerraces fields are already in eighths of a block,
 * while TerrainSmoothing fields are in whole blocks, and both return eighths. The other tests
 * place TerrainLayerBlock states from VerdantLayers.LAYERS in the test level. They check
 * collision, occlusion, waterlogging, stacking, plant grounding, crops, trees, structure
 * processors and foundations. A layer count n puts the surface at n/8 of the cell, so a plant
 * resting on a partial layer is expected to be offset by n/8 - 1. Each test sets up its own blocks
 * or fields, asserts through GameTestHelper and ends with succeed().
 */
package dev.verdant.layers;

import java.util.List;
import java.util.Random;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.worldgen.features.TreeFeatures;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkPyramid;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.GravityProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests register under the verdantlayers namespace. With template prefixing turned off, the name
 * "empty" is used as given rather than being combined with the class name.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class LayerGameTests {
    /**
     * Checks terracing of square pyramid hills of three peak heights, with a 200-tick timeout.
     * Adjacent columns may differ by at most 4 eighths, and the result must be symmetric in X and
     * Z and mirror-symmetric in X. Some columns must end up below the raw hill and some above it,
     * and a flat field must come back unchanged.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void hillTerracesSpreadSteepSteps(GameTestHelper h) {
        for (int peak : new int[]{8, 12, 24}) {
            // Heights are in eighths: a base of 64 blocks (512 eighths) plus a peak that drops 2
            // blocks per step of Chebyshev distance. For peak 8, column 0 is 8 * 72 = 576, and
            // from |x| = 4 outward the land is flat at 512.
            IntBinaryOperator hill = (x, z) -> 8 * (64 + Math.max(0, peak - 2 * Math.max(Math.abs(x), Math.abs(z))));
            // Seeded from the column just before the loop's first x, so the first step compared is
            // between x = -64 and x = -63.
            int previous = SlopeTerraces.target(-64, 0, 48, 3, hill);
            boolean cut = false, fill = false;
            for (int x = -63; x <= 64; x++) {
                int value = SlopeTerraces.target(x, 0, 48, 3, hill);
                // 4 eighths is half a block, so no axial step may exceed that even where the raw
                // hill climbs 2 blocks (16 eighths) per column.
                h.assertTrue(Math.abs(value - previous) <= 4, "Eight/twelve/twenty-four-block hills become at most half-block axial steps");
                // Evaluating at (0, x) instead of (x, 0) works as an axis-swap check only because
                // the hill lambda uses max(|x|, |z|) and is itself symmetric.
                h.assertTrue(value == SlopeTerraces.target(0, x, 48, 3, hill), "Terracing treats X and Z equally");
                h.assertTrue(value == SlopeTerraces.target(-x, 0, 48, 3, hill), "No directional sweep bias");
                // cut records that some column was lowered below the raw hill (the peak is
                // shaved). fill records that some column was raised (the foot is extended). Both
                // must occur for every peak.
                cut |= value < hill.applyAsInt(x, 0);
                fill |= value > hill.applyAsInt(x, 0);
                previous = value;
            }
            h.assertTrue(cut && fill, "Terraces cut peaks and extend the foot of the hill");
        }
        // A constant field of 640 eighths (80 blocks) must yield exactly 640, so terracing adds
        // nothing where there is no slope.
        h.assertTrue(SlopeTerraces.target(-16, 16, 24, 3, (x, z) -> 640) == 640, "Flat land stays at the same elevation");
        h.succeed();
    }

    /**
     * Checks that terracing depends only on world coordinates. Each sample is recomputed in
     * chunk-local coordinates over a shifted field, and the two results are compared.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void terraceResultsAgreeAcrossChunkBorders(GameTestHelper h) {
        // A diamond hill, peaking 10 blocks above 64 at x = 16 and falling one block per unit of
        // Manhattan distance, so its slope crosses the chunk borders at 16 and 32.
        IntBinaryOperator world = (x, z) -> 8 * (64 + Math.max(0, 10 - Math.abs(x - 16) - Math.abs(z)));
        // Sample columns sit on both sides of the chunk borders at -16, 0, 16 and 32.
        for (int x : new int[]{-17, -16, -1, 0, 15, 16, 31, 32}) {
            int value = SlopeTerraces.target(x, 0, 24, 3, world);
            // floorDiv rounds toward negative infinity, so x = -17 gives origin -32 and local 15,
            // and x = -1 gives origin -16 and local 15. Plain division would put negative columns
            // in the wrong chunk.
            int origin = Math.floorDiv(x, 16) * 16;
            // The shifted lambda adds the origin back, so the local query sees exactly the same
            // terrain as the world query.
            int local = SlopeTerraces.target(x - origin, 0, 24, 3, (a, b) -> world.applyAsInt(a + origin, b));
            h.assertTrue(value == local, "Result does not depend on the chunk origin");
        }
        // Asserts that, in the generation pyramid, the step to CARVERS requires chunks at distance
        // 4 to be at NOISE status.
        h.assertTrue(ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.CARVERS).directDependencies().get(4) == ChunkStatus.NOISE, "Wide saved-height halo is ready without generating new noise columns");
        h.succeed();
    }

    /**
     * Runs TerrainSmoothing.terrainTarget over a 41 by 11 grid against four fields: flat, a
     * one-block-per-column incline, the same incline along Z, and a 100-block cliff at x = 0.
     */
    @GameTest(template = "empty")
    public static void adaptiveTargetsCoverInclinesAndStayBounded(GameTestHelper h) {
        for (int x = -20; x <= 20; x++) for (int z = -5; z <= 5; z++) {
            int flat = TerrainSmoothing.terrainTarget(x, z, 3, 3, (a, b) -> 70);
            // 560 is 70 blocks times 8, so a flat field passes through with no fractional part.
            h.assertTrue(flat == 560, "Flat terrain stays flat");
            int slope = TerrainSmoothing.terrainTarget(x, z, 3, 3, (a, b) -> 70 + a);
            // The incline rises 8 eighths per column, yet the result must not be a whole block, so
            // smoothing has to leave a partial layer on the top.
            h.assertTrue(Math.floorMod(slope, 8) != 0, "Uniform inclines retain a visible fractional cap");
            // Swapping the query coordinates together with the field's axis must give the same
            // value, which rules out any bias toward X.
            h.assertTrue(slope == TerrainSmoothing.terrainTarget(z, x, 3, 3, (a, b) -> 70 + b), "Adaptive smoothing has no preferred axis");
            int target = TerrainSmoothing.terrainTarget(x, z, 3, 3, (a, b) -> a < 0 ? 60 : 160);
            // Raw cliff heights are 480 or 1280 eighths. The smoothed target may move at most 24
            // eighths (three blocks) from the raw height on its side of the edge.
            h.assertTrue(Math.abs(target - (x < 0 ? 60 : 160) * 8) <= 24, "Cliff displacement remains bounded");
        }
        h.succeed();
    }

    /**
     * Checks the per-chunk height snapshot and face culling between stone layers. The snapshot
     * must have one entry per column, survive an NBT round trip, and stay unchanged after a block
     * edit.
     */
    @GameTest(template = "empty")
    public static void snapshotPersistenceAndCachedCulling(GameTestHelper h) {
        ServerLevel w = h.getLevel();
        BlockPos p = h.absolutePos(new BlockPos(3, 3, 3));
        LevelChunk chunk = w.getChunkAt(p);
        TerrainSmoothing.captureHeights(chunk);
        List<Integer> snapshot = chunk.getData(VerdantLayers.ORIGINAL_HEIGHTS);
        // 256 entries are 16 by 16 columns, one for each column of the chunk.
        h.assertTrue(snapshot.size() == 256, "One original height per column");
        com.mojang.serialization.Codec<List<Integer>> codec = com.mojang.serialization.Codec.INT.listOf();
        // Encodes the list to NBT with the integer list codec, parses it back, and requires
        // equality. getOrThrow fails the test on any codec error.
        h.assertTrue(codec.parse(NbtOps.INSTANCE, codec.encodeStart(NbtOps.INSTANCE, snapshot).getOrThrow()).getOrThrow().equals(snapshot), "Snapshot survives saving and loading");
        w.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Compared after placing stone at p, which shows the stored list does not follow later
        // world edits.
        h.assertTrue(snapshot.equals(chunk.getData(VerdantLayers.ORIGINAL_HEIGHTS)), "Surface edits cannot mutate the snapshot");
        // For each layer height 1..8, every horizontal neighbor is set to the same state before
        // its face is tested. Neighbors placed earlier stay in place for the later faces.
        for (int n = 1; n <= 8; n++) {
            BlockState state = VerdantLayers.LAYERS.get("stone").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, n);
            w.setBlock(p, state, Block.UPDATE_CLIENTS);
            for (Direction face : Direction.Plane.HORIZONTAL) {
                w.setBlock(p.relative(face), state, Block.UPDATE_CLIENTS);
                // Two equal-height layers side by side share the whole face, so neither side
                // should draw it.
                h.assertTrue(!Block.shouldRenderFace(state, w, p, face, p.relative(face)), "Shared buried faces are culled at height " + n);
            }
        }
        // Asserts that the FEATURES step needs its distance-1 neighbors at CARVERS or later.
        h.assertTrue(ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.FEATURES).directDependencies().get(1).isOrAfter(ChunkStatus.CARVERS), "Neighbor noise snapshots are ready before smoothing");
        h.succeed();
    }

    /**
     * Covers every registered layer material at every height. The occlusion shape must be as tall
     * as the layer. At full height the block must occlude on all six sides, report no fluid even
     * when flagged waterlogged, and refuse water.
     */
    @GameTest(template = "empty")
    public static void solidLayersHideWaterFaces(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        for (var entry : VerdantLayers.LAYERS.values()) for (int n=1;n<=8;n++) {
            BlockState state = entry.get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,n);
            h.assertTrue(state.canOcclude(), "Terrain must participate in fluid face occlusion");
            // The occlusion top is exactly n/8, for example 0.375 at three layers. Direct double
            // comparison works because n/8.0 is exact in binary.
            h.assertTrue(state.getOcclusionShape(w,p).max(Direction.Axis.Y) == n / 8.0, "Occlusion follows layer height");
            if (n == 8) {
                for (var d : Direction.values()) h.assertTrue(Shapes.blockOccudes(Shapes.block(), state.getOcclusionShape(w,p), d), "Full terrain hides water face: " + d);
                // A full stack with WATERLOGGED still true must still return an empty fluid state,
                // so water cannot leak out of a solid cell.
                h.assertTrue(state.setValue(TerrainLayerBlock.WATERLOGGED,true).getFluidState().isEmpty(), "Even stale full-height waterlogged states cannot emit water");
                h.assertTrue(!entry.get().placeLiquid(w,p,state,Fluids.WATER.getSource(false)), "Full stack rejects water");
            }
        }
        h.succeed();
    }

    /**
     * Stacks sand layers one placement at a time, from a waterlogged single layer up to a count of
     * 20. Each placement must land in the correct cell with the next layer count, and the finished
     * stack must hold no water.
     */
    @GameTest(template = "empty")
    public static void layersStackAcrossBlockBoundaries(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        TerrainLayerBlock block = VerdantLayers.LAYERS.get("sand").get();
        w.setBlock(p.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Stone below gives the first layer support, and the starting waterlogged flag is what the
        // final fluid check expects to have been cleared.
        w.setBlock(p, block.defaultBlockState().setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);
        Player player = h.makeMockPlayer(net.minecraft.world.level.GameType.CREATIVE);
        ItemStack stack = new ItemStack(block.asItem(), 64);
        for (int count = 2; count <= 20; count++) {
            // Cell holding the current top layer before placing item number count. For count 9, (9
            // - 2) / 8 = 0, so the click goes to p, which holds 8 layers. For count 10 the click
            // goes to p.above().
            BlockPos top = p.above((count - 2) / 8);
            BlockState old = w.getBlockState(top);
            // The first placement clicks the side of the starting cell and the rest click the top
            // face, so both hit directions are exercised.
            var face = count == 2 ? Direction.EAST : Direction.UP;
            // The hit point is the centre of the cell at the current surface height, the current
            // LAYERS value divided by 8.
            BlockHitResult hit = new BlockHitResult(Vec3.atLowerCornerOf(top).add(.5, old.getValue(TerrainLayerBlock.LAYERS) / 8.0, .5), face, top, false);
            BlockPlaceContext context = new BlockPlaceContext(w, player, InteractionHand.MAIN_HAND, stack, hit);
            h.assertTrue(((BlockItem) block.asItem()).place(context).consumesAction(), "Layer placement succeeds at count " + count);
            // Expected cell and count after placing. Count 9 gives cell (9 - 1) / 8 = 1 with (8 %
            // 8) + 1 = 1 layer. Count 20 gives cell 2 with (19 % 8) + 1 = 4 layers, so a full cell
            // spills into the cell above without a gap.
            BlockState placed = w.getBlockState(p.above((count - 1) / 8));
            h.assertTrue(placed.is(block) && placed.getValue(TerrainLayerBlock.LAYERS) == ((count - 1) % 8) + 1, "Stack advances into next cell without a gap");
        }
        // Both the first cell and the next cell are now full stacks, so neither may report water.
        h.assertTrue(w.getFluidState(p).isEmpty() && w.getFluidState(p.above()).isEmpty(), "Completed stacks contain no water");
        h.succeed();
    }

    /**
     * Samples heightInEighths on a bowl that is steeper along Z than along X, and on the same bowl
     * rotated a quarter turn. The terraces must rotate with the terrain.
     */
    @GameTest(template = "empty")
    public static void smoothingHasNoPreferredAxis(GameTestHelper h) {
        // x*x + 2*z*z makes the two axes differ, so a rotation actually changes the terrain.
        // floorDiv keeps the rounding consistent for negative sums.
        IntBinaryOperator terrain = (x, z) -> 64 + Math.floorDiv(x * x + 2 * z * z, 23);
        // rotated(x, z) reads terrain at (-z, x), so querying rotated at (x, z) must equal
        // querying terrain at (-z, x).
        IntBinaryOperator rotated = (x, z) -> terrain.applyAsInt(-z, x);
        for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) {
            int a = TerrainSmoothing.heightInEighths(-z, x, 3, terrain);
            int b = TerrainSmoothing.heightInEighths(x, z, 3, rotated);
            h.assertTrue(a == b, "Rotating terrain rotates terraces equally, including negative coordinates");
        }
        h.succeed();
    }

    /**
     * A waterlogged three-layer sand cap must support seagrass and kelp. Both kelp blocks must be
     * lowered by 3/8 - 1 = -0.625 so the column sits on the sand surface.
     */
    @GameTest(template = "empty")
    public static void aquaticPlantsStayGrounded(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        w.setBlock(p, VerdantLayers.LAYERS.get("sand").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,3).setValue(TerrainLayerBlock.WATERLOGGED,true), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(), Blocks.SEAGRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertTrue(Blocks.SEAGRASS.defaultBlockState().canSurvive(w,p.above()), "Seagrass survives on submerged sand layers");
        w.setBlock(p.above(), Blocks.KELP_PLANT.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(2), Blocks.KELP.defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertTrue(Blocks.KELP_PLANT.defaultBlockState().canSurvive(w,p.above()), "Kelp root survives on layer");
        // The kelp tip one cell higher still uses -0.625, showing the offset comes from the root
        // layer rather than from the block directly below.
        h.assertTrue(Blocks.KELP.defaultBlockState().getOffset(w,p.above(2)).y == -0.625, "Kelp tip follows root height");
        h.assertTrue(Blocks.KELP_PLANT.defaultBlockState().getOffset(w,p.above()).y == -0.625, "Kelp root is grounded");
        h.succeed();
    }

    /**
     * A three-layer sand cap can be waterlogged afterwards and then emptied with a bucket.
     * Collision must stay at 3/8 of a block while the water is present.
     */
    @GameTest(template = "empty")
    public static void submergedLayersKeepWater(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        TerrainLayerBlock block = VerdantLayers.LAYERS.get("sand").get();
        BlockState s = block.defaultBlockState().setValue(TerrainLayerBlock.LAYERS,3);
        w.setBlock(p, s, Block.UPDATE_CLIENTS);
        h.assertTrue(block.placeLiquid(w,p,s,Fluids.WATER.getSource(false)), "Can waterlog a partial layer");
        h.assertTrue(w.getFluidState(p).isSource(), "Underwater layer retains a water source");
        h.assertTrue(w.getBlockState(p).getCollisionShape(w,p).max(Direction.Axis.Y) == 3/8.0, "Water does not raise terrain collision");
        // pickupBlock is called with no player and must return a water bucket. The next assertion
        // checks that the source was actually removed from the world.
        h.assertTrue(block.pickupBlock(null,w,p,w.getBlockState(p)).is(Items.WATER_BUCKET), "Water can be collected");
        h.assertTrue(w.getFluidState(p).isEmpty(), "Bucket removes the water");
        h.succeed();
    }

    /**
     * Smooths a single one-block ledge at x = 16 (64 to 65 blocks) and walks x from 11 to 22. The
     * height must never fall, must rise at most 2 eighths per column, and must show at least four
     * partial-height columns.
     */
    @GameTest(template = "empty")
    public static void smoothingCreatesGentleTerraces(GameTestHelper h) {
        IntBinaryOperator step = (x, z) -> x < 16 ? 64 : 65;
        // previous starts at x = 10, so the first compared step is from 10 to 11. partial counts
        // the columns whose height is not a multiple of 8.
        int previous = TerrainSmoothing.heightInEighths(10, 0, 3, step), partial = 0;
        for (int x = 11; x <= 22; x++) {
            int v = TerrainSmoothing.heightInEighths(x, 0, 3, step);
            h.assertTrue(v >= previous && v - previous <= 2, "One-block ledge becomes steps of at most a quarter block");
            // The field ignores z, so the value at z = 91 must match the value at z = 0. A
            // mismatch would mean the result depends on where the local origin or chunk edge
            // falls.
            h.assertTrue(v == TerrainSmoothing.heightInEighths(x, 91, 3, step), "No chunk-edge/local-origin dependence");
            if (v % 8 != 0) partial++;
            previous = v;
        }
        h.assertTrue(partial >= 4, "Several fractional terraces surround the ledge");
        h.succeed();
    }

    /**
     * A ray cast through the lower part of the soil cell must hit the wheat above. This shows the
     * lowered crop's outline reaches down into the soil cell and is found before the terrain
     * there.
     */
    @GameTest(template = "empty")
    public static void lowSeedlingsCanBeTargeted(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        w.setBlock(p, VerdantLayers.LAYERS.get("farmland").get().defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(), Blocks.WHEAT.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The ray starts one block west, 0.2 above the soil cell's floor and centred in Z, and
        // runs 3 blocks east. That height lies inside the soil cell's vertical range, not the
        // plant's own cell.
        Vec3 from = new Vec3(p.getX() - 1, p.getY() + 0.2, p.getZ() + 0.5), to = from.add(3, 0, 0);
        BlockHitResult hit = w.clip(new ClipContext(from,to,ClipContext.Block.OUTLINE,ClipContext.Fluid.NONE, CollisionContext.empty()));
        h.assertTrue(hit.getBlockPos().equals(p.above()), "Ray targets the lowered seedling, not the terrain behind it");
        h.succeed();
    }

    /**
     * Checks a grass layer at every height. It must block motion for heightmaps and have collision
     * n/8 tall. Four plants must survive on it, with render and outline offsets of n/8 - 1 (for
     * example -0.625 at three layers).
     */
    @GameTest(template = "empty")
    public static void plantsAndCollisionAtEveryHeight(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos soil = h.absolutePos(new BlockPos(2,2,2));
        for (int n = 1; n <= 8; n++) {
            BlockState s = VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,n);
            w.setBlock(soil, s, Block.UPDATE_CLIENTS);
            h.assertTrue(s.blocksMotion(), "Heightmaps must recognize every layer height as ground");
            h.assertTrue(Math.abs(s.getCollisionShape(w, soil).max(Direction.Axis.Y) - n / 8.0) < 1.0E-4, "Collision height " + n);
            for (var b : List.of(Blocks.OAK_SAPLING, Blocks.DANDELION, Blocks.SHORT_GRASS, Blocks.FERN)) {
                BlockState plant = b.defaultBlockState();
                w.setBlock(soil.above(), plant, Block.UPDATE_CLIENTS);
                h.assertTrue(plant.canSurvive(w, soil.above()), "Plant survives: " + b + " at " + n);
                double offset = plant.getOffset(w, soil.above()).y;
                // The offset and shape checks skip n = 8; only partial caps are checked for a
                // lowering of n/8 - 1.
                if (n < 8) h.assertTrue(Math.abs(offset - (n / 8.0 - 1.0)) < 1.0E-4, "Plant render offset: " + b);
                if (n < 8) h.assertTrue(Math.abs(plant.getShape(w, soil.above(), CollisionContext.empty()).min(Direction.Axis.Y) - (n / 8.0 - 1.0)) < 1.0E-4, "Plant shape offset: " + b);
            }
        }
        h.succeed();
    }

    /**
     * On a three-layer farmland cap at moisture 7, four crops must survive, advance at least one
     * age stage under bonemeal, and stay lowered by 3/8 - 1 = -0.625. A stone cap must then reject
     * wheat.
     */
    @GameTest(template = "empty")
    public static void cropsGrowAndRejectStone(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        BlockState farm = VerdantLayers.LAYERS.get("farmland").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,3).setValue(TerrainLayerBlock.MOISTURE,7);
        w.setBlock(p, farm, Block.UPDATE_CLIENTS);
        for (var b : List.of(Blocks.WHEAT, Blocks.CARROTS, Blocks.POTATOES, Blocks.BEETROOTS)) {
            BlockState crop = b.defaultBlockState();
            w.setBlock(p.above(), crop, Block.UPDATE_CLIENTS);
            h.assertTrue(crop.canSurvive(w, p.above()), "Seed can grow on farmland: " + b);
            // Bonemeal is retried up to 32 times and stops once the crop's age is above zero, so
            // the test does not depend on a single random growth roll.
            for (int attempt = 0; attempt < 32 && ((CropBlock) b).getAge(w.getBlockState(p.above())) == 0; attempt++)
                ((CropBlock) b).performBonemeal(w, w.random, p.above(), w.getBlockState(p.above()));
            h.assertTrue(((CropBlock) b).getAge(w.getBlockState(p.above())) > 0, "Crop actually advances: " + b);
            // The offset is read from the current world state after growth, because aging replaces
            // the block state.
            h.assertTrue(Math.abs(w.getBlockState(p.above()).getOffset(w, p.above()).y + 0.625) < 1.0E-4, "Growing crop stays grounded");
        }
        w.setBlock(p, VerdantLayers.LAYERS.get("stone").get().defaultBlockState(), Block.UPDATE_CLIENTS);
        h.assertTrue(!Blocks.WHEAT.defaultBlockState().canSurvive(w, p.above()), "No crops on stone");
        h.succeed();
    }

    /**
     * Both halves of a rose bush on a two-layer grass cap must survive and share the offset 2/8 -
     * 1 = -0.75, so the upper half does not separate from the lower one.
     */
    @GameTest(template = "empty")
    public static void tallFlowersStayTogether(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(2,2,2));
        w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,2), Block.UPDATE_CLIENTS);
        BlockState lower = Blocks.ROSE_BUSH.defaultBlockState(), upper = lower.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
        w.setBlock(p.above(), lower, Block.UPDATE_CLIENTS);
        w.setBlock(p.above(2), upper, Block.UPDATE_CLIENTS);
        h.assertTrue(lower.canSurvive(w, p.above()) && upper.canSurvive(w, p.above(2)), "Both halves survive");
        h.assertTrue(lower.getOffset(w, p.above()).y == -0.75 && upper.getOffset(w, p.above(2)).y == -0.75, "Both halves lower together");
        h.succeed();
    }

    /**
     * Grows an oak sapling (stage 1) on a three-layer grass cap over dirt, with a 200-tick
     * timeout. It requires logs both in the sapling cell and in the layer cell itself, so the
     * trunk reaches down into the partial block.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void oakGrowsWithBuriedRoot(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(5,2,5));
        w.setBlock(p.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,3), Block.UPDATE_CLIENTS);
        BlockState sapling = Blocks.OAK_SAPLING.defaultBlockState().setValue(SaplingBlock.STAGE,1);
        w.setBlock(p.above(), sapling, Block.UPDATE_CLIENTS);
        // advanceTree is called up to 20 times and stops as soon as the sapling cell no longer
        // holds a sapling.
        for (int i=0; i<20 && w.getBlockState(p.above()).is(Blocks.OAK_SAPLING); i++) ((SaplingBlock) Blocks.OAK_SAPLING).advanceTree(w, p.above(), sapling, w.random);
        h.assertTrue(w.getBlockState(p.above()).is(net.minecraft.tags.BlockTags.LOGS), "Tree grew");
        h.assertTrue(w.getBlockState(p).is(net.minecraft.tags.BlockTags.LOGS), "Root occupies layer cell, no floating trunk");
        h.succeed();
    }

    /**
     * GrassFoundation.generate must turn three stone blocks under a grass cap into one grass block
     * over two dirt blocks. The grass block must survive random ticks under caps of every height,
     * and a second generate must leave a chest in the dirt zone untouched.
     */
    @GameTest(template = "empty")
    public static void grassFoundationSurvivesCover(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(3,5,3));
        LevelChunk chunk = w.getChunkAt(p);
        for (int d=1; d<=3; d++) w.setBlock(p.below(d), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState(), Block.UPDATE_CLIENTS);
        GrassFoundation.generate(chunk, p);
        h.assertTrue(w.getBlockState(p.below()).is(Blocks.GRASS_BLOCK), "One grass block under cap");
        h.assertTrue(w.getBlockState(p.below(2)).is(Blocks.DIRT) && w.getBlockState(p.below(3)).is(Blocks.DIRT), "Two dirt blocks under grass");
        for (int n=1; n<=8; n++) {
            w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, n), Block.UPDATE_CLIENTS);
            // The random tick is run on the grass block itself while the cap sits on top, which
            // checks the covered grass does not decay at that height.
            w.getBlockState(p.below()).randomTick(w, p.below(), w.random);
            h.assertTrue(w.getBlockState(p.below()).is(Blocks.GRASS_BLOCK), "Grass survives covered at height " + n);
        }
        // A chest replaces the second block down before generate is rerun, so the repair pass has
        // to skip non-terrain blocks.
        w.setBlock(p.below(2), Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        GrassFoundation.generate(chunk, p);
        h.assertTrue(w.getBlockState(p.below(2)).is(Blocks.CHEST), "Coverage repair preserves containers");
        h.succeed();
    }

    /**
     * Runs a gravel-on-grass rule processor and then a surface gravity processor over a position
     * holding a three-layer grass cap. The rule must turn the gravel into a path, the gravity step
     * must keep it in place as a three-layer dirt_path cap, and the world block must not change.
     */
    @GameTest(template = "empty")
    public static void villageRoadsRecognizeLayers(GameTestHelper h) {
        // Moved to ten blocks below the build limit, well above the test structure.
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(3,4,3)).atY(w.getMaxBuildHeight()-10);
        BlockState grass = VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,3);
        w.setBlock(p, grass, Block.UPDATE_CLIENTS);
        // Matches gravel in the template against a full grass block in the world. The first
        // assertion shows that a grass layer counts as a match.
        RuleProcessor rule = new RuleProcessor(List.of(new ProcessorRule(new BlockMatchTest(Blocks.GRAVEL), new BlockMatchTest(Blocks.GRASS_BLOCK), Blocks.DIRT_PATH.defaultBlockState())));
        var raw = new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, Blocks.GRAVEL.defaultBlockState(), null);
        var input = new StructureTemplate.StructureBlockInfo(p, Blocks.GRAVEL.defaultBlockState(), null);
        var settings = new StructurePlaceSettings();
        // VillagePlacement.OFFSET and ROAD are set before processing and removed in the finally
        // block, so they never remain set after this test, even if an assertion fails.
        VillagePlacement.OFFSET.set(0); VillagePlacement.ROAD.set(true);
        try {
            var output = rule.processBlock(w, p, p, raw, input, settings);
            h.assertTrue(output.state().is(Blocks.DIRT_PATH), "Road rule recognizes grass layers as grass");
            var gravity = new GravityProcessor(Heightmap.Types.WORLD_SURFACE_WG, -1);
            // Gravity is applied to the rule's output. With offset -1 on WORLD_SURFACE_WG, the
            // road must end up exactly at p, replacing the layer cell rather than sitting on top
            // of it.
            var road = gravity.processBlock(w, p, p, raw, output, settings);
            h.assertTrue(road.pos().equals(p), "Road remains at terrain surface");
            h.assertTrue(road.state().is(VerdantLayers.LAYERS.get("dirt_path").get()) && road.state().getValue(TerrainLayerBlock.LAYERS) == 3, "Path keeps exact layer height");
            // Processors only return block infos, so the world block at p must still be the
            // original grass layer.
            h.assertTrue(w.getBlockState(p).equals(grass), "Processors do not reshape surrounding terrain");
        } finally {
            VillagePlacement.OFFSET.remove(); VillagePlacement.ROAD.remove();
        }
        h.succeed();
    }

    /**
     * For heights 1..8 it builds three-segment columns of bamboo and sugar cane on grass and of
     * cactus on sand. Every segment must survive and share the root offset n/8 - 1. Bonemealed
     * bamboo must then grow grounded, and sugar cane must still fail once its water is removed.
     */
    @GameTest(template = "empty")
    public static void columnPlantsStayGrounded(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(4,5,4)).atY(w.getMaxBuildHeight()-25);
        for (int n=1; n<=8; n++) for (Block plant : List.of(Blocks.BAMBOO, Blocks.SUGAR_CANE, Blocks.CACTUS)) {
            String material = plant == Blocks.CACTUS ? "sand" : "grass";
            w.setBlock(p, VerdantLayers.LAYERS.get(material).get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,n), Block.UPDATE_CLIENTS);
            // Water to the east is needed for sugar cane and is left in place for the other
            // plants.
            w.setBlock(p.east(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
            // Clears four cells above the cap so the previous iteration's column does not affect
            // this one.
            for (int height = 1; height <= 4; height++) w.setBlock(p.above(height), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int height = 1; height <= 3; height++) {
                BlockPos q = p.above(height);
                BlockState state = plant.defaultBlockState();
                w.setBlock(q, state, Block.UPDATE_CLIENTS);
                h.assertTrue(state.canSurvive(w, q), "Column survives: " + plant + " at " + n + " segment " + height);
                // Every segment, not just the lowest, must be offset by n/8 - 1, so the column
                // moves down as one piece.
                h.assertTrue(Math.abs(state.getOffset(w, q).y - (n / 8.0 - 1.0)) < 1.0E-4, "Whole column shares root height");
                h.assertTrue(state.hasOffsetFunction(), "Optimized renderer sees offset");
            }
        }
        w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int height = 1; height <= 4; height++) w.setBlock(p.above(height), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(), Blocks.BAMBOO_SAPLING.defaultBlockState(), Block.UPDATE_CLIENTS);
        ((BonemealableBlock) Blocks.BAMBOO_SAPLING).performBonemeal(w, w.random, p.above(), w.getBlockState(p.above()));
        h.assertTrue(w.getBlockState(p.above(2)).is(Blocks.BAMBOO), "Bamboo actually grows");
        // The grass cap here is the default state, and -0.875 is 1/8 - 1, the offset for a
        // one-layer cap, so the new bamboo segment inherits the root height.
        h.assertTrue(w.getBlockState(p.above(2)).getOffset(w, p.above(2)).y == -0.875, "New bamboo stays grounded");
        w.setBlock(p.east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The same grass cap without the water block must reject sugar cane, so the layer support
        // keeps the water requirement.
        h.assertTrue(!Blocks.SUGAR_CANE.defaultBlockState().canSurvive(w, p.above()), "Sugar cane still requires nearby water");
        h.succeed();
    }

    /**
     * For each cap height, petals, a flower, a fern and a berry bush must survive and report an
     * offset function. Only partial caps are checked for the n/8 - 1 lowering.
     */
    @GameTest(template = "empty")
    public static void petalsAndFlowersAdvertiseGrounding(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(3,5,3));
        for (int n=1; n<=8; n++) {
            w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,n), Block.UPDATE_CLIENTS);
            for (Block plant : List.of(Blocks.PINK_PETALS, Blocks.DANDELION, Blocks.FERN, Blocks.SWEET_BERRY_BUSH)) {
                BlockState state = plant.defaultBlockState();
                w.setBlock(p.above(), state, Block.UPDATE_CLIENTS);
                h.assertTrue(state.canSurvive(w, p.above()), "Plant survives on layer");
                h.assertTrue(state.hasOffsetFunction(), "Plant advertises renderer offset");
                if (n < 8) h.assertTrue(Math.abs(state.getOffset(w, p.above()).y - (n / 8.0 - 1.0)) < 1.0E-4, "Petals/flowers grounded");
            }
        }
        h.succeed();
    }

    /**
     * Runs supportAtFloor on a one-column box over a two-layer grass cap with air above and planks
     * two blocks up. The cap must become a full grass block, the gap must fill with cobblestone,
     * and the matching cap east of the box must stay as it is.
     */
    @GameTest(template = "empty")
    public static void structureFoundationsCloseLayerGaps(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(4,4,4));
        BlockState partial = VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS,2);
        w.setBlock(p, partial, Block.UPDATE_CLIENTS);
        w.setBlock(p.east(), partial, Block.UPDATE_CLIENTS);
        w.setBlock(p.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(2), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The box covers only p's column from p.getY() to four blocks up, which places p.east()
        // outside it. The same box is passed for both box arguments.
        BoundingBox box = new BoundingBox(p.getX(), p.getY(), p.getZ(), p.getX(), p.getY() + 4, p.getZ());
        StructureFoundations.supportAtFloor(w, box, box, p.getY() + 2, 3, null);
        h.assertTrue(w.getBlockState(p).is(Blocks.GRASS_BLOCK), "Partial support becomes a full real block");
        h.assertTrue(w.getBlockState(p.above()).is(Blocks.COBBLESTONE), "Air beneath floor filled solid");
        h.assertTrue(w.getBlockState(p.east()).equals(partial), "Terrain outside building footprint unchanged");
        h.succeed();
    }

    /**
     * Compares the indexed SlopeTerraces.Field against the direct SlopeTerraces.target for four
     * field shapes, three radii and rises 2 to 4, at a grid of sample points. It then asserts two
     * generation-pyramid dependency rules.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void indexedTerracesEqualReference(GameTestHelper h) {
        // A fixed seed makes the random mode produce the same field on every run.
        Random random = new Random(4127);
        int[][] field = new int[112][112];
        for (int mode = 0; mode < 4; mode++) {
            // Modes: flat at 512; an incline of 4 eighths per X and 2 per Z; a cliff at x = 56
            // from -128 to 2048; and random values in -512..2559. The array is refilled for each
            // mode before the index is rebuilt.
            for (int x = 0; x < 112; x++) for (int z = 0; z < 112; z++) field[x][z] = switch (mode) {
                case 0 -> 64 * 8;
                case 1 -> x * 4 + z * 2;
                case 2 -> x < 56 ? -128 : 2048;
                default -> random.nextInt(3072) - 512;
            };
            // Built after the array is filled. The reference lambda reads the same array directly,
            // so both sides see identical data.
            SlopeTerraces.Field index = new SlopeTerraces.Field(field);
            for (int radius : new int[]{8, 24, 48}) for (int rise = 2; rise <= 4; rise++) {
                // Samples 48, 51, ..., 63 in each axis. With radius 48 this keeps x ± 48 inside
                // the array's 0..111 index range.
                for (int x = 48; x < 64; x += 3) for (int z = 48; z < 64; z += 3) {
                    h.assertTrue(index.target(x, z, radius, rise) == SlopeTerraces.target(x, z, radius, rise, (a, b) -> field[a][b]), "Range pruning preserves exact eighth-block target");
                }
            }
        }
        // For the CARVERS step: chunks at distance 5 must be at BIOMES or later, and the
        // accumulated requirement at distance 13 must be at STRUCTURE_STARTS or later.
        ChunkStep step = ChunkPyramid.GENERATION_PYRAMID.getStepTo(ChunkStatus.CARVERS);
        h.assertTrue(step.directDependencies().get(5).isOrAfter(ChunkStatus.BIOMES), "Noise halo biome prerequisite");
        h.assertTrue(step.accumulatedDependencies().get(13).isOrAfter(ChunkStatus.STRUCTURE_STARTS), "Noise halo full transitive cache radius");
        h.succeed();
    }

    /**
     * Each land plant is placed on a suitable layer at every height, dry and waterlogged. A plant
     * may survive only when its root cell holds no water, and the world's fluid state must agree
     * with that expectation.
     */
    @GameTest(template = "empty")
    public static void terrestrialPlantsRejectSubmergedLayers(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(4,5,4)).atY(w.getMaxBuildHeight() - 25);
        w.setBlock(p.east(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(2), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        for (int n = 1; n <= 8; n++) for (boolean waterlogged : new boolean[] {false, true}) {
            // A dry cap always supports the plant. A wet cap supports it only at n = 8, because a
            // full stack ignores its stale waterlogged flag. For example, n = 3 and wet gives
            // false, while n = 8 and wet gives true.
            boolean survives = !waterlogged || n == 8;
            for (Block plant : List.of(Blocks.OAK_SAPLING, Blocks.DANDELION, Blocks.SHORT_GRASS, Blocks.PINK_PETALS, Blocks.DEAD_BUSH,
                    Blocks.WHEAT, Blocks.CARROTS, Blocks.MELON_STEM, Blocks.ATTACHED_MELON_STEM, Blocks.BAMBOO,
                    Blocks.BAMBOO_SAPLING, Blocks.SUGAR_CANE, Blocks.CACTUS)) {
                // Dead bush and cactus use sand, crops and stems use farmland, and everything else
                // uses grass, so each plant's soil requirement is met and only water decides
                // survival.
                String material = plant == Blocks.DEAD_BUSH || plant == Blocks.CACTUS ? "sand"
                        : plant instanceof CropBlock || plant instanceof StemBlock || plant instanceof AttachedStemBlock ? "farmland" : "grass";
                BlockState layer = VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                        .setValue(TerrainLayerBlock.LAYERS, n).setValue(TerrainLayerBlock.WATERLOGGED, waterlogged);
                w.setBlock(p, layer, Block.UPDATE_CLIENTS);
                BlockState state = plant.defaultBlockState();
                w.setBlock(p.above(), state, Block.UPDATE_CLIENTS);
                h.assertTrue(state.canSurvive(w, p.above()) == survives, "Plant obeys actual root water: " + plant + " at " + n + " waterlogged=" + waterlogged);
                // The fluid state is empty exactly when the plant should survive: never on a dry
                // cap, present on a wet partial cap, and absent on a wet full stack.
                h.assertTrue(w.getFluidState(p).isEmpty() == survives, "Full stack stale flag does not count as water; partial wet layers keep their source");
            }
        }
        h.succeed();
    }

    /**
     * Seagrass and tall seagrass on sand must survive only on a waterlogged cap or a full stack. A
     * mangrove propagule on clay must survive in both the wet and dry cases at every height.
     */
    @GameTest(template = "empty")
    public static void aquaticPlantSupportSurvivesWaterGuard(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(3,5,3)).atY(w.getMaxBuildHeight() - 25);
        for (int n = 1; n <= 8; n++) for (boolean waterlogged : new boolean[] {false, true}) {
            BlockState sand = VerdantLayers.LAYERS.get("sand").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, n).setValue(TerrainLayerBlock.WATERLOGGED, waterlogged);
            for (Block plant : List.of(Blocks.SEAGRASS, Blocks.TALL_SEAGRASS)) {
                w.setBlock(p, sand, Block.UPDATE_CLIENTS);
                BlockState state = plant.defaultBlockState();
                w.setBlock(p.above(), state, Block.UPDATE_CLIENTS);
                h.assertTrue(state.canSurvive(w, p.above()) == (waterlogged || n == 8), "Aquatic grass keeps submerged support: " + plant + " at " + n);
            }
            w.setBlock(p, VerdantLayers.LAYERS.get("clay").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, n).setValue(TerrainLayerBlock.WATERLOGGED, waterlogged), Block.UPDATE_CLIENTS);
            // The propagule's own waterlogged flag is matched to the clay's, so the wet case is
            // tested as submerged.
            BlockState propagule = Blocks.MANGROVE_PROPAGULE.defaultBlockState().setValue(BlockStateProperties.WATERLOGGED, waterlogged);
            w.setBlock(p.above(), propagule, Block.UPDATE_CLIENTS);
            h.assertTrue(propagule.canSurvive(w, p.above()), "Mangrove propagule retains wet and dry clay support at " + n);
        }
        h.succeed();
    }

    /**
     * Places the configured oak feature directly with a fixed random seed, with a 200-tick
     * timeout. It must fail on wet grass caps of heights 1..7 without changing the world, then
     * succeed on a dry three-layer cap with a log in both the root cell and the cell above.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void configuredOakRejectsFloodedLayer(GameTestHelper h) {
        ServerLevel w = h.getLevel(); BlockPos p = h.absolutePos(new BlockPos(5,5,5)).atY(w.getMaxBuildHeight() - 25);
        var oak = w.registryAccess().registryOrThrow(net.minecraft.core.registries.Registries.CONFIGURED_FEATURE).getOrThrow(TreeFeatures.OAK);
        var generator = w.getChunkSource().getGenerator();
        w.setBlock(p.below(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
        w.setBlock(p.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Only heights 1..7 are tested wet, since a full stack would not count as flooded.
        for (int n = 1; n < 8; n++) {
            BlockState wet = VerdantLayers.LAYERS.get("grass").get().defaultBlockState()
                    .setValue(TerrainLayerBlock.LAYERS, n).setValue(TerrainLayerBlock.WATERLOGGED, true);
            w.setBlock(p, wet, Block.UPDATE_CLIENTS);
            h.assertTrue(!oak.place(w, generator, net.minecraft.util.RandomSource.create(3419), p.above()), "Direct oak feature rejects flooded root at height " + n);
            // The failed placement must leave the waterlogged cap and the air above exactly as
            // they were.
            h.assertTrue(w.getBlockState(p).equals(wet) && w.getBlockState(p.above()).isAir(), "Rejected tree leaves the water and terrain intact");
        }
        w.setBlock(p, VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 3), Block.UPDATE_CLIENTS);
        // The same seed 3419 is reused, so the only change from the failed attempts is that the
        // cap is dry.
        h.assertTrue(oak.place(w, generator, net.minecraft.util.RandomSource.create(3419), p.above()), "Configured oak still grows on dry layers");
        h.assertTrue(w.getBlockState(p).is(net.minecraft.tags.BlockTags.LOGS) && w.getBlockState(p.above()).is(net.minecraft.tags.BlockTags.LOGS), "Dry tree keeps its buried root");
        h.succeed();
    }
}
