/*
 * Adds a 0 to 7 state property that lowers a block by eighths so it can follow partial terrain
 * layers. placement chooses the step from the block below or the clicked neighbour. spaceFor tests
 * the lowered shape against the cells it reaches into, and placed drains a layer it covers.
 * shifted and vector turn the step into shapes and displacements.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.GlazedTerracottaBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StainedGlassBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.WeatheringCopperFullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class PlacedBlockOffsets {
    public static final IntegerProperty OFFSET = IntegerProperty.create("geostep_offset", 0, 7);
    /**
     * Indexed by step count and filled once, so shifted and vector return shared instances.
     */
    private static final VoxelShape[] BOXES = new VoxelShape[8];
    private static final Vec3[] VECTORS = new Vec3[8];
    static {
        for (int step = 0; step < 8; step++) {
            double dy = -step / 8.0;
            BOXES[step] = Shapes.box(0, dy, 0, 1, 1 + dy, 1);
            VECTORS[step] = new Vec3(0, dy, 0);
        }
    }
    private PlacedBlockOffsets() { }

    public static boolean supported(Block block) {
        // Terrain layers and block-entity blocks are excluded; otherwise only the exact Block
        // class and the listed cube-like subclasses qualify.
        return !(block instanceof TerrainLayerBlock || block instanceof EntityBlock) && (
                block.getClass() == Block.class || block instanceof RotatedPillarBlock || block instanceof GlazedTerracottaBlock || block instanceof TransparentBlock
                || block instanceof StainedGlassBlock || block instanceof TintedGlassBlock || block instanceof WeatheringCopperFullBlock);
    }

    public static int steps(BlockState state) { return state.hasProperty(OFFSET) ? state.getValue(OFFSET) : 0; }
    public static double offset(BlockState state) { return -steps(state) / 8.0; }
    public static Vec3 vector(BlockState state) { return VECTORS[steps(state)]; }

    public static VoxelShape shifted(VoxelShape shape, BlockState state, double displacement) {
        if (shape.isEmpty()) return shape;
        int phase = steps(state);
        // The full cube uses its precomputed box. Any other shape is moved so its lowest point
        // lands at displacement, e.g. minimum Y 0 with displacement -0.25 moves it down 0.25.
        if (phase > 0 && shape == Shapes.block()) return BOXES[phase];
        double move = displacement - shape.min(Direction.Axis.Y);
        return move == 0 ? shape : shape.move(0, move, 0);
    }

    public static BlockState canonical(BlockState state) { return steps(state) == 0 ? state : state.setValue(OFFSET, 0); }

    public static BlockState placement(BlockState candidate, BlockPlaceContext context) {
        if (candidate == null || !candidate.hasProperty(OFFSET)) return candidate;
        // Starts from step 0 so the full-block test uses the unlowered shape and non-full blocks
        // stay unlowered.
        candidate = candidate.setValue(OFFSET, 0);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!Block.isShapeFullBlock(candidate.getCollisionShape(level, pos))) return candidate;
        BlockState below = level.getBlockState(pos.below());
        int phase = 0;
        // A layer with LAYERS 5 gives 3 steps, lowering the block 3/8, which matches the 5/8 - 1
        // offset used for posts and plants.
        if (below.getBlock() instanceof TerrainLayerBlock) phase = 8 - below.getValue(TerrainLayerBlock.LAYERS);
        else if (steps(below) > 0) phase = steps(below);
        else if (below.isAir() || below.canBeReplaced()) phase = steps(level.getBlockState(pos.relative(context.getClickedFace().getOpposite())));
        return candidate.setValue(OFFSET, phase);
    }

    public static boolean spaceFor(BlockGetter level, BlockPos pos, BlockState candidate) {
        int phase = steps(candidate);
        BlockState above = level.getBlockState(pos.above());
        if (phase == 0 && steps(above) == 0) return true;
        VoxelShape shape = candidate.getCollisionShape(level, pos);
        if (phase > 0) {
            BlockState below = level.getBlockState(pos.below());
            // A lowered block reaches into the cell below, so that neighbour's shape is moved down
            // one block into this cell's coordinates to test overlap.
            if (Shapes.joinIsNotEmpty(shape, below.getCollisionShape(level, pos.below()).move(0, -1, 0), BooleanOp.AND)) return false;
        }
        // A lowered block above reaches into this cell, so its shape moved up one block must not
        // overlap the candidate.
        return steps(above) == 0 || !Shapes.joinIsNotEmpty(shape, above.getCollisionShape(level, pos.above()).move(0, 1, 0), BooleanOp.AND);
    }

    public static void placed(Level level, BlockPos pos, BlockState candidate) {
        if (steps(candidate) == 0) return;
        BlockState below = level.getBlockState(pos.below());
        // A lowered block reaches down into the cell below, so a waterlogged layer there loses its
        // water.
        if (below.getBlock() instanceof TerrainLayerBlock && below.getValue(TerrainLayerBlock.WATERLOGGED))
            level.setBlock(pos.below(), below.setValue(TerrainLayerBlock.WATERLOGGED, false), Block.UPDATE_ALL);
    }

    public static boolean coversCap(BlockGetter level, BlockPos pos, BlockState cap) {
        // True when the block above is lowered by exactly the free part of a partial layer, e.g. 6
        // layers and 2 steps.
        return cap.getBlock() instanceof TerrainLayerBlock && cap.getValue(TerrainLayerBlock.LAYERS) < 8
                && steps(level.getBlockState(pos.above())) == 8 - cap.getValue(TerrainLayerBlock.LAYERS);
    }
}
