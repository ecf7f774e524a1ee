// Stand-in for Minecraft (written from this mod's callers): block behaviour defaults and the block properties.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }
    public MapColor defaultMapColor() { return properties.mapColor; }
    protected abstract MapCodec<? extends Block> codec();
    protected abstract Block asBlock();

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }
    protected BlockState updateShape(BlockState state, Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) { return state; }
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return properties.isAir ? Shapes.empty() : Shapes.block(); }
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return properties.canOcclude ? state.getShape(level, pos, CollisionContext.empty()) : Shapes.empty();
    }
    /**
     * Gives only 15 or 0; Minecraft gives the level's maximum for a solid-rendering state, 0 when
     * skylight passes down, else 1.
     */
    protected int getLightBlock(BlockState state, BlockGetter level, BlockPos pos) {
        return Block.isShapeFullBlock(state.getOcclusionShape(level, pos)) ? 15 : 0;
    }
    protected boolean useShapeForLightOcclusion(BlockState state) { return false; }
    /** Air is not drawn; everything else draws its block model. */
    protected net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) {
        return properties.isAir ? net.minecraft.world.level.block.RenderShape.INVISIBLE : net.minecraft.world.level.block.RenderShape.MODEL;
    }
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return properties.replaceable && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) { }
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) { }
    /**
     * Drops the block's own item, unlike Minecraft, which takes the drops from the block's loot
     * table.
     */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        return asBlock().asItem() == net.minecraft.world.item.Items.AIR ? List.of() : List.of(new ItemStack(asBlock()));
    }

    /** A test of a state at a position for a given thing, as the properties' spawn predicate. */
    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** The behaviour side of a block state; BlockState is its one kind. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, java.util.Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) { super(owner, values); }
    }

    public static class Properties {
        MapColor mapColor = MapColor.NONE;
        boolean hasCollision = true, canOcclude = true, isAir, liquid, replaceable, forceSolidOn, isRandomlyTicking, dynamicShape;
        float friction = 0.6F, destroyTime, explosionResistance;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * Minecraft's default also requires the state's light emission to be below 14; this one
         * checks only a sturdy top face.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> state.isFaceSturdy(level, pos, Direction.UP);

        private Properties() { }

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties from = block.properties, copy = new Properties();
            // dynamicShape is not copied here, unlike Minecraft's full copy.
            copy.mapColor = from.mapColor; copy.hasCollision = from.hasCollision; copy.canOcclude = from.canOcclude;
            copy.isAir = from.isAir; copy.liquid = from.liquid; copy.replaceable = from.replaceable;
            copy.forceSolidOn = from.forceSolidOn; copy.isRandomlyTicking = from.isRandomlyTicking; copy.friction = from.friction;
            copy.destroyTime = from.destroyTime; copy.explosionResistance = from.explosionResistance; copy.soundType = from.soundType;
            copy.lightEmission = from.lightEmission; copy.isValidSpawn = from.isValidSpawn;
            return copy;
        }

        public Properties mapColor(MapColor color) { mapColor = color; return this; }
        public Properties noCollission() { hasCollision = false; canOcclude = false; return this; }
        public Properties noOcclusion() { canOcclude = false; return this; }
        /** The shape depends on more than the state (the stand-in caches no shapes either way). */
        public Properties dynamicShape() { dynamicShape = true; return this; }
        public Properties air() { isAir = true; return this; }
        public Properties liquid() { liquid = true; return this; }
        public Properties replaceable() { replaceable = true; return this; }
        public Properties forceSolidOn() { forceSolidOn = true; return this; }
        public Properties randomTicks() { isRandomlyTicking = true; return this; }
        public Properties friction(float value) { friction = value; return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties lightLevel(ToIntFunction<BlockState> emission) { lightEmission = emission; return this; }
        public Properties strength(float value) { return strength(value, value); }
        public Properties strength(float time, float resistance) { destroyTime = time; explosionResistance = resistance; return this; }
        public Properties instabreak() { return strength(0); }
        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) { isValidSpawn = predicate; return this; }
    }
}
