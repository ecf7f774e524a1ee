// Stand-in for Minecraft (written from this mod's callers): a block type with its state definition.
package net.minecraft.world.level.block;

import java.util.function.Function;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.enums.BubbleColumnDirection;
import net.neoforged.neoforge.common.util.TriState;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;
    /** Every state of every registered block, numbered in registration order (filled by BuiltInRegistries.BLOCK). */
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();
    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        registerDefaultState(stateDefinition.any());
    }

    /** Nothing reads a block codec here: it rebuilds the block from fresh properties. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> factory) {
        return MapCodec.unit(() -> factory.apply(BlockBehaviour.Properties.of()));
    }

    @Override protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }
    @Override protected Block asBlock() { return this; }

    public static int getId(BlockState state) { return BLOCK_STATE_REGISTRY.getId(state); }
    public static BlockState stateById(int id) { return BLOCK_STATE_REGISTRY.byId(id); }
    /** A face is drawn unless a full solid block stands in front of it. */
    public static boolean shouldRenderFace(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockPos neighbor) {
        // This stub checks only whether the neighbour renders as a solid block and ignores the
        // state and face, unlike Minecraft, which also asks the state whether to skip rendering
        // and compares the two blocks' occlusion shapes.
        return !level.getBlockState(neighbor).isSolidRender(level, neighbor);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { }
    protected final void registerDefaultState(BlockState state) { defaultBlockState = state; }
    public final BlockState defaultBlockState() { return defaultBlockState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }

    /** A box given in sixteenths of a block. */
    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.box(x0 / 16, y0 / 16, z0 / 16, x1 / 16, y1 / 16, z1 / 16);
    }

    /** True when one box of the shape fills the whole cell. */
    /** Face culling against neighbours is renderer logic the stand-in does not have. */
    public static boolean isShapeFullBlock(VoxelShape shape) {
        // Unlike Minecraft, which compares the whole shape with a full cube, several boxes that
        // together fill the cell give false here.
        for (AABB box : shape.toAabbs()) {
            if (box.minX <= 0 && box.minY <= 0 && box.minZ <= 0 && box.maxX >= 1 && box.maxY >= 1 && box.maxZ >= 1) return true;
        }
        return false;
    }

    @Override public Item asItem() { return Item.byBlock(this); }
    public String getDescriptionId() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + key.getNamespace() + "." + key.getPath();
    }

    public net.minecraft.network.chat.MutableComponent getName() { return net.minecraft.network.chat.Component.translatable(getDescriptionId()); }

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) { }
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) { return new ItemStack(this); }

    // NeoForge's block extension hooks, with their neutral answers.
    public TriState canSustainPlant(BlockState state, BlockGetter level, BlockPos pos, Direction face, BlockState plant) { return TriState.DEFAULT; }
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side, BlockState query, BlockPos queryPos) { return state; }
    public BlockState getToolModifiedState(BlockState state, UseOnContext context, ItemAbility ability, boolean simulate) { return null; }
    public boolean isFertile(BlockState state, BlockGetter level, BlockPos pos) { return false; }
    /**
     * NeoForge's default gives UPWARD for soul sand and DOWNWARD for a magma block, while this
     * stub gives NONE for every block.
     */
    public BubbleColumnDirection getBubbleColumnDirection(BlockState state) { return BubbleColumnDirection.NONE; }

    @Override public String toString() {
        var key = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (key == null ? getClass().getSimpleName() : key) + "}";
    }
}
