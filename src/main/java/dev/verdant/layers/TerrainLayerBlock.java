/*
 * Implements a stackable terrain block tied to one material name string. Its state holds a height
 * of one to eight layers, a moisture level and a waterlogged flag. Placement adds one layer to an
 * existing block of the same kind, up to eight. Water is held only below eight layers, and
 * getFluidState, updateShape, the liquid hooks and getStateForPlacement all apply that cutoff. The
 * material string drives appearance through VerdantLayers.BASE_BLOCKS, the plant support rules,
 * tool conversion through VerdantLayers.LAYERS, farmland moisture ticks and grass bonemeal
 * spreading.
 */
package dev.verdant.layers;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.AttachedStemBlock;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.MangrovePropaguleBlock;
import net.minecraft.world.level.block.SeagrassBlock;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TallSeagrassBlock;
import net.minecraft.world.level.block.WaterlilyBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.util.TriState;

public class TerrainLayerBlock extends Block implements BonemealableBlock, SimpleWaterloggedBlock {
    public static final IntegerProperty LAYERS = BlockStateProperties.LAYERS;
    public static final IntegerProperty MOISTURE = BlockStateProperties.MOISTURE;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * Compared against literal names throughout the class and used as the key for base-block and
     * sibling-layer lookups.
     */
    public final String material;
    /**
     * Indexed directly by the LAYERS value, so slot 0 stays null and slots 1 to 8 grow by two
     * pixels per layer; for example, 3 layers gives a box 6 units high and 8 layers a full 16-unit
     * cube.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[9];

    static {
        for (int height = 1; height <= 8; height++) {
            SHAPES[height] = Block.box(0.0, 0.0, 0.0, 16.0, height * 2, 16.0);
        }
    }

    public TerrainLayerBlock(String material, BlockBehaviour.Properties properties) {
        // Spawn validity for every layer block is delegated to SpawnGround::isValidSupport.
        super(properties.isValidSpawn(SpawnGround::isValidSupport));
        this.material = material;
        // Defaults to a single dry layer with no water; MOISTURE is set with trySetValue, while
        // the other two properties use setValue.
        registerDefaultState(stateDefinition.any().setValue(LAYERS, 1).trySetValue(MOISTURE, 0).setValue(WATERLOGGED, false));
    }

    @Override protected MapCodec<? extends Block> codec() {
        // Material is not carried in Properties, so the codec lambda captures it from this
        // instance.
        return simpleCodec(properties -> new TerrainLayerBlock(material, properties));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LAYERS, MOISTURE, WATERLOGGED);
    }

    @Override protected FluidState getFluidState(BlockState state) {
        // Even with WATERLOGGED set, an eight-layer block reports no water, which matches
        // updateShape clearing the flag at that height.
        return state.getValue(WATERLOGGED) && state.getValue(LAYERS) < 8 ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // The flag is cleared before the tick check, so a block that reached full height schedules
        // no water tick, and the cleared state is what super receives and returns.
        if (state.getValue(LAYERS) == 8 && state.getValue(WATERLOGGED)) state = state.setValue(WATERLOGGED, false);
        if (state.getValue(WATERLOGGED)) level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        return super.updateShape(state, dir, other, level, pos, otherPos);
    }

    @Override public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        // Refuses liquid at full height or when PlacedBlockOffsets.coversCap reports true, and
        // only then falls back to the default waterlogging check.
        return state.getValue(LAYERS) < 8 && !PlacedBlockOffsets.coversCap(level, pos, state) && SimpleWaterloggedBlock.super.canPlaceLiquid(player, level, pos, state, fluid);
    }

    @Override public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        // Uses the same guards as canPlaceLiquid, so placing a liquid directly cannot get past
        // them.
        return state.getValue(LAYERS) < 8 && !PlacedBlockOffsets.coversCap(level, pos, state) && SimpleWaterloggedBlock.super.placeLiquid(level, pos, state, fluid);
    }

    @Override public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction face, BlockState query, BlockPos queryPos) {
        // When the query comes from another position, a neighbour of different height gets this
        // layer state itself; non-layer neighbours count as 8. For example, a 3-layer block
        // returns itself beside a 5-layer one, but the base block beside another 3-layer one.
        if (queryPos != null && !pos.equals(queryPos)) {
            int otherHeight = query != null && query.getBlock() instanceof TerrainLayerBlock ? query.getValue(LAYERS) : 8;
            if (otherHeight != state.getValue(LAYERS)) return state;
        }
        BlockState appearance = VerdantLayers.BASE_BLOCKS.get(material).defaultBlockState();
        // Copies this block's moisture only when the base block has a MOISTURE property, so other
        // base blocks keep their default state.
        if (appearance.hasProperty(MOISTURE)) appearance = appearance.setValue(MOISTURE, state.getValue(MOISTURE));
        return appearance;
    }

    @Override protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(LAYERS)];
    }

    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(LAYERS)];
    }

    @Override protected boolean useShapeForLightOcclusion(BlockState state) { return true; }

    @Override protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Only this block's own item can replace it, and only below eight layers, which lets
        // getStateForPlacement stack a new layer onto the existing one.
        return context.getItemInHand().is(asItem()) && state.getValue(LAYERS) < 8;
    }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reads the clicked position because canBeReplaced lets placement target the existing
        // layer block itself.
        BlockState old = context.getLevel().getBlockState(context.getClickedPos());
        if (old.is(this)) {
            // Adds one layer, capped at 8, and reaching 8 drops the water; for example, 7
            // waterlogged layers plus one becomes 8 dry layers.
            int count = Math.min(8, old.getValue(LAYERS) + 1);
            return old.setValue(LAYERS, count).setValue(WATERLOGGED, count < 8 && old.getValue(WATERLOGGED));
        }
        // A fresh block starts at one layer and is waterlogged when the target already holds
        // water, source or flowing, since only the fluid type is compared.
        return defaultBlockState().setValue(WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).getType() == Fluids.WATER);
    }

    /**
     * Turns a boolean check into an explicit TRUE or FALSE, so a matched plant type never falls
     * back to DEFAULT.
     */
    private static TriState decision(boolean b) { return b ? TriState.TRUE : TriState.FALSE; }

    /**
     * Materials treated as soil by the plant rules and shovel flattening; sand, gravel, clay and
     * the stone-like materials are excluded.
     */
    public boolean isSoil() {
        return switch (material) {
            case "grass", "dirt", "coarse_dirt", "rooted_dirt", "podzol", "mycelium", "moss", "mud", "farmland" -> true;
            default -> false;
        };
    }

    @Override public TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockState plant) {
        // Only the top face is judged here; every other face defers with DEFAULT.
        if (face != Direction.UP) return TriState.DEFAULT;
        Block plantBlock = plant.getBlock();
        // True when this block's own fluid is water, which happens only while it is waterlogged
        // below eight layers.
        boolean submerged = state.getFluidState().is(FluidTags.WATER);
        // Branches run from specific plant classes to the general BushBlock, so the first matching
        // branch decides for a plant class that matches several.
        if (plantBlock instanceof BambooStalkBlock || plantBlock instanceof BambooSaplingBlock) {
            return decision(!submerged && (isSoil() || material.equals("sand") || material.equals("red_sand") || material.equals("gravel")));
        }
        if (plantBlock instanceof CactusBlock) {
            // Cactus also needs the block two above this one to be free of liquid.
            return decision(!submerged && (material.equals("sand") || material.equals("red_sand")) && !level.getBlockState(pos.above(2)).liquid());
        }
        if (plantBlock instanceof SugarCaneBlock) {
            boolean soil = isSoil() || material.equals("sand") || material.equals("red_sand");
            if (!soil || submerged) return TriState.FALSE;
            // Sugar cane needs water or frosted ice directly beside this block in one of the four
            // horizontal directions; diagonals are not checked.
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                if (level.getFluidState(pos.relative(dir)).is(FluidTags.WATER) || level.getBlockState(pos.relative(dir)).is(Blocks.FROSTED_ICE)) return TriState.TRUE;
            }
            return TriState.FALSE;
        }
        if (plantBlock instanceof CropBlock || plantBlock instanceof StemBlock || plantBlock instanceof AttachedStemBlock) {
            return decision(!submerged && material.equals("farmland"));
        }
        // Lily pads are left to DEFAULT rather than decided here.
        if (plantBlock instanceof WaterlilyBlock) return TriState.DEFAULT;
        if (plantBlock instanceof SeagrassBlock || plantBlock instanceof TallSeagrassBlock) {
            // Seagrass accepts either water in this block or a full eight-layer block, which can
            // never hold water itself.
            return decision((submerged || state.getValue(LAYERS) == 8)
                    && (isSoil() || material.equals("sand") || material.equals("gravel") || material.equals("clay")));
        }
        // Has no submerged check, so mangrove propagules are accepted whether the block is wet or
        // dry.
        if (plantBlock instanceof MangrovePropaguleBlock) return decision(isSoil() || material.equals("clay"));
        if (plantBlock instanceof DeadBushBlock) {
            return decision(!submerged && (isSoil() || material.equals("sand") || material.equals("red_sand")));
        }
        // Any other BushBlock subclass needs dry soil.
        if (plantBlock instanceof BushBlock) return decision(!submerged && isSoil());
        return TriState.DEFAULT;
    }

    @Override public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) {
        return material.equals("farmland") && state.getValue(MOISTURE) > 0;
    }

    @Override public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility action, boolean simulate) {
        // Returns null, meaning no change, when the tool lacks the ability, the bottom face was
        // clicked, or the block above is not air.
        if (!context.getItemInHand().canPerformAction(action)
                || context.getClickedFace() == Direction.DOWN
                || !context.getLevel().getBlockState(context.getClickedPos().above()).isAir()) return null;
        String next = null;
        // Flattening turns any soil except farmland into dirt_path.
        if (action == ItemAbilities.SHOVEL_FLATTEN && isSoil() && !material.equals("farmland")) next = "dirt_path";
        if (action == ItemAbilities.HOE_TILL) {
            // Coarse and rooted dirt till only to dirt, while grass, dirt and dirt_path till to
            // farmland; other materials leave next null.
            if (material.equals("coarse_dirt") || material.equals("rooted_dirt")) next = "dirt";
            else if (material.equals("grass") || material.equals("dirt") || material.equals("dirt_path")) next = "farmland";
        }
        // The replacement is the layer block registered under the new name. It keeps the current
        // layer count, and all other properties come from that block's default state.
        return next == null ? null : VerdantLayers.LAYERS.get(next).get().defaultBlockState().setValue(LAYERS, state.getValue(LAYERS));
    }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Only farmland layers track moisture.
        if (!material.equals("farmland")) return;
        boolean wet = level.isRainingAt(pos.above());
        // Scans a 9x2x9 box, four blocks each way horizontally and from this level to one above,
        // and stops at the first water found.
        for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-4, 0, -4), pos.offset(4, 1, 4))) {
            if (level.getFluidState(neighbor).is(FluidTags.WATER)) { wet = true; break; }
        }
        int moisture = state.getValue(MOISTURE);
        // Wet sets moisture straight to 7, while dry lowers it by one per random tick, so 7
        // reaches 0 after seven dry ticks; UPDATE_CLIENTS sends the change to clients without
        // neighbour updates.
        if (wet && moisture < 7) level.setBlock(pos, state.setValue(MOISTURE, 7), Block.UPDATE_CLIENTS);
        else if (!wet && moisture > 0) level.setBlock(pos, state.setValue(MOISTURE, moisture - 1), Block.UPDATE_CLIENTS);
    }

    @Override public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state) {
        // Only grass layers with air directly above accept bonemeal.
        return material.equals("grass") && level.getBlockState(pos.above()).isAir();
    }

    /**
     * Every attempt succeeds; all the randomness is in performBonemeal.
     */
    @Override public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state) { return true; }

    @Override public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state) {
        // Makes 48 independent tries in a 7x3x7 box, with x and z from -3 to 3 and y from -1 to 1;
        // repeated offsets just retry the same spot.
        for (int i = 0; i < 48; i++) {
            BlockPos target = pos.offset(random.nextInt(7) - 3, random.nextInt(3) - 1, random.nextInt(7) - 3);
            // Skips targets that are not grass layers or have no empty space above them.
            if (!(level.getBlockState(target).getBlock() instanceof TerrainLayerBlock layer) || !layer.material.equals("grass") || !level.isEmptyBlock(target.above())) continue;
            // One try in eight picks a flower, split evenly between dandelion and poppy; the rest
            // pick short grass.
            BlockState plant = (random.nextInt(8) == 0
                    ? (random.nextBoolean() ? Blocks.DANDELION : Blocks.POPPY)
                    : Blocks.SHORT_GRASS).defaultBlockState();
            // The plant is placed only if its own survival check passes at the spot above the
            // target.
            if (plant.canSurvive(level, target.above())) level.setBlockAndUpdate(target.above(), plant);
        }
    }
}
