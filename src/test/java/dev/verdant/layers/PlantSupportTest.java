/*
 * Checks the helpers that place blocks on terrain layers, using a new ServerLevel per test and a
 * soil position at (2, 64, 2). stack writes states upward from soil, then PlantSurface.offset,
 * PlacedBlockOffsets, LayerAttachments and TreeRootSupport are asked about the blocks above. A
 * layer of n eighths lowers what stands on it by (8 - n) / 8, and this offset passes up through
 * plant halves, bamboo, kelp and fence columns. Plain dirt gives no offset, and a waterlogged
 * layer gives none to torches, candles and carpets.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the grounding mixins call, on the stand-in world, for blocks standing on a layer at soil. */
class PlantSupportTest {
    /**
     * JUnit makes a new instance per test, so each test starts with its own level.
     */
    private final ServerLevel level = new ServerLevel();
    private final BlockPos soil = new BlockPos(2, 64, 2);

    @BeforeAll
    static void start() {
        StandInLauncher.load();
    }

    /**
     * Returns the material's layer block with its LAYERS count in eighths, 1 to 8.
     */
    private static BlockState layer(String material, int layers) {
        return VerdantLayers.LAYERS.get(material).get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers);
    }

    /** Sets the states upwards from soil. */
    private void stack(BlockState... states) {
        // Only the given positions are written; blocks left higher up by an earlier stack stay in
        // place.
        for (int i = 0; i < states.length; i++) level.setBlock(soil.above(i), states[i], Block.UPDATE_CLIENTS);
    }

    @Test
    void plantsTallFlowersAndColumnsSinkToEveryLayerHeight() {
        BlockState poppy = Blocks.POPPY.defaultBlockState(), rose = Blocks.ROSE_BUSH.defaultBlockState(), bamboo = Blocks.BAMBOO.defaultBlockState();
        BlockState upper = rose.setValue(DoublePlantBlock.HALF, DoubleBlockHalf.UPPER);
        for (int n = 1; n <= 8; n++) {
            // n = 3 gives -0.625, n = 5 gives -0.375 and a full n = 8 gives 0, the depth a layer
            // of n eighths leaves below a full block.
            double expected = n / 8.0 - 1;
            stack(layer("grass", n), poppy);
            assertEquals(expected, PlantSurface.offset(poppy, level, soil.above()));
            // The shifted shape's bottom lands at the same offset, so the outline matches the
            // placement.
            assertEquals(expected, PlacedBlockOffsets.shifted(poppy.getShape(level, soil.above()), poppy, expected).min(Direction.Axis.Y));
            // The lower half goes at soil + 1 and the upper half at soil + 2.
            stack(layer("grass", n), rose, upper);
            assertEquals(expected, PlantSurface.offset(upper, level, soil.above(2)), "the upper half follows the lower one");
            // Three segments, each checked at its own height.
            stack(layer("grass", n), bamboo, bamboo, bamboo);
            for (int h = 1; h <= 3; h++) assertEquals(expected, PlantSurface.offset(bamboo, level, soil.above(h)), "segment " + h);
        }
        // Only terrain layers move plants.
        stack(Blocks.DIRT.defaultBlockState(), poppy);
        assertEquals(0, PlantSurface.offset(poppy, level, soil.above()));
    }

    @Test
    void fenceStackSharesItsRootOffset() {
        BlockState fence = Blocks.OAK_FENCE.defaultBlockState();
        // Three eighths of stone lower every post of the column by 5 / 8 = 0.625.
        stack(layer("stone", 3), fence, fence, fence);
        for (int h = 1; h <= 3; h++) assertEquals(-0.625, PlantSurface.offset(fence, level, soil.above(h)), "post " + h);
        // Only soil becomes full stone; the three posts above stay from the previous stack and now
        // get no offset.
        stack(Blocks.STONE.defaultBlockState());
        assertEquals(0, PlantSurface.offset(fence, level, soil.above(3)));
    }

    @Test
    void torchesCandlesAndCarpetsStandOnDryPartialLayersOnly() {
        for (Block block : List.of(Blocks.TORCH, Blocks.CANDLE, Blocks.WHITE_CARPET)) {
            BlockState placed = block.defaultBlockState();
            // Five eighths of dirt give -0.375, and the layer holds grounded blocks.
            stack(layer("dirt", 5), placed);
            assertTrue(LayerAttachments.grounded(placed) && LayerAttachments.supports(level, soil), block + " is held");
            assertFalse(LayerAttachments.submerged(placed, level, soil.above()));
            assertEquals(-0.375, PlantSurface.offset(placed, level, soil.above()));
            // The same layer waterlogged holds nothing, the block counts as submerged, and no
            // offset applies.
            stack(layer("dirt", 5).setValue(TerrainLayerBlock.WATERLOGGED, true), placed);
            assertFalse(LayerAttachments.supports(level, soil), block + " is not held over water");
            assertTrue(LayerAttachments.submerged(placed, level, soil.above()), block + " cannot survive in the water");
            assertEquals(0, PlantSurface.offset(placed, level, soil.above()));
        }
        // A full eight-eighths layer is not a support for these blocks.
        stack(layer("dirt", 8));
        assertFalse(LayerAttachments.supports(level, soil), "a full layer holds blocks the vanilla way");
    }

    @Test
    void snowNeedsADryNonIceLayerAndKelpAWetOrFullOne() {
        // The tests of SnowLayerSupportMixin and KelpSupportMixin on the layer under them.
        Predicate<BlockState> snow = ground -> ground.getFluidState().isEmpty() && !TerrainMaterials.ice(((TerrainLayerBlock) ground.getBlock()).material);
        Predicate<BlockState> kelp = ground -> ground.getValue(TerrainLayerBlock.WATERLOGGED) || ground.getValue(TerrainLayerBlock.LAYERS) == 8;
        BlockState dry = layer("sand", 3);
        stack(dry, Blocks.SNOW.defaultBlockState());
        assertEquals(-0.625, PlantSurface.offset(Blocks.SNOW.defaultBlockState(), level, soil.above()));
        // Pouring a water source into the dry sand layer succeeds and waterlogs it; wet is the
        // stored state read back.
        assertTrue(VerdantLayers.LAYERS.get("sand").get().placeLiquid(level, soil, dry, Fluids.WATER.getSource(false)));
        BlockState wet = level.getBlockState(soil);
        // dry accepts snow, while wet and an ice layer do not.
        assertTrue(snow.test(dry) && !snow.test(wet) && !snow.test(layer("ice", 3)));
        assertTrue(!kelp.test(dry) && kelp.test(wet) && kelp.test(layer("sand", 8)));
        // The kelp plant sits at soil + 1 and the tip at soil + 2, both above the wet three-eighth
        // layer.
        stack(wet, Blocks.KELP_PLANT.defaultBlockState(), Blocks.KELP.defaultBlockState());
        assertEquals(-0.625, PlantSurface.offset(Blocks.KELP.defaultBlockState(), level, soil.above(2)), "the tip follows the root");
    }

    @Test
    void treeTrunkReplacesTheDirtUnderItOnADrySoilLayer() {
        stack(layer("grass", 3));
        // A dry three-eighth grass layer needs a buried root; waterlogged grass and stone do not.
        assertTrue(TreeRootSupport.needsBuriedRoot(level, soil));
        stack(layer("grass", 3).setValue(TerrainLayerBlock.WATERLOGGED, true));
        assertFalse(TreeRootSupport.needsBuriedRoot(level, soil), "no root under water");
        stack(layer("stone", 3));
        assertFalse(TreeRootSupport.needsBuriedRoot(level, soil), "no root in stone");
        // A full dirt block qualifies only while a pending cap ends inside it.
        stack(Blocks.DIRT.defaultBlockState());
        assertFalse(TreeRootSupport.needsBuriedRoot(level, soil));
        // One int per column of the chunk's 16 by 16, all Integer.MIN_VALUE except column (2, 2),
        // whose cap is 64 * 8 + 3 = 515 eighths, three eighths into the soil block.
        List<Integer> caps = new ArrayList<>(Collections.nCopies(256, Integer.MIN_VALUE));
        caps.set(2 * 16 + 2, soil.getY() * 8 + 3);
        level.getChunkAt(soil).setData(VerdantLayers.PENDING_CAPS, caps);
        assertTrue(TreeRootSupport.needsBuriedRoot(level, soil));
        // Marking soil as structure terrain makes the same column answer false even with the cap
        // in place.
        level.getChunkAt(soil).setData(VerdantLayers.STRUCTURE_TERRAIN, List.of(soil.asLong()));
        assertFalse(TreeRootSupport.needsBuriedRoot(level, soil), "structure terrain keeps its dirt");
    }

    @Test
    void fullBlockPlacedOnAPartialLayerTakesItsOffset() {
        // A log whose state definition is built as PlacedBlockPropertyMixin builds it.
        Block log = new RotatedPillarBlock(BlockBehaviour.Properties.of()) {
            // Adds OFFSET only for blocks that PlacedBlockOffsets supports, so the log's states
            // carry it.
            @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
                super.createBlockStateDefinition(builder);
                if (PlacedBlockOffsets.supported(this)) builder.add(PlacedBlockOffsets.OFFSET);
            }
        };
        assertTrue(PlacedBlockOffsets.supported(Blocks.STONE) && log.defaultBlockState().hasProperty(PlacedBlockOffsets.OFFSET));
        assertFalse(PlacedBlockOffsets.supported(VerdantLayers.LAYERS.get("dirt").get()) || PlacedBlockOffsets.supported(Blocks.OAK_FENCE));
        stack(layer("dirt", 5).setValue(TerrainLayerBlock.WATERLOGGED, true));
        // Clicking the top of a waterlogged five-eighth layer gives OFFSET 3, the 8 - 5 missing
        // eighths, that is 3 / 8 = 0.375 down.
        BlockState placed = PlacedBlockOffsets.placement(log.defaultBlockState(), click(soil, Direction.UP));
        assertEquals(3, placed.getValue(PlacedBlockOffsets.OFFSET));
        // Soil keeps its current state; the log goes above it and a fence on top.
        stack(level.getBlockState(soil), placed, Blocks.OAK_FENCE.defaultBlockState());
        // placed clears the waterlogging of the layer below the block.
        PlacedBlockOffsets.placed(level, soil.above(), placed);
        assertFalse(level.getBlockState(soil).getValue(TerrainLayerBlock.WATERLOGGED), "the block displaces the layer's water");
        assertEquals(-0.375, PlantSurface.offset(placed, level, soil.above()));
        assertEquals(-0.375, PlacedBlockOffsets.shifted(placed.getCollisionShape(level, soil.above()), placed, -0.375).min(Direction.Axis.Y));
        assertEquals(-0.375, PlantSurface.offset(Blocks.OAK_FENCE.defaultBlockState(), level, soil.above(2)), "a fence on it follows it");
        assertTrue(LayerAttachments.supports(level, soil.above()), "it holds torches like a partial layer");
        // Placed beside a shifted block over air, a block takes that block's offset.
        assertEquals(3, PlacedBlockOffsets.placement(log.defaultBlockState(), click(soil.above(), Direction.EAST)).getValue(PlacedBlockOffsets.OFFSET));
    }

    private BlockPlaceContext click(BlockPos pos, Direction face) {
        // Hits the given face of pos at Vec3.ZERO, with no player and an empty main-hand stack.
        return new BlockPlaceContext(level, null, InteractionHand.MAIN_HAND, ItemStack.EMPTY, new BlockHitResult(Vec3.ZERO, face, pos, false));
    }
}
