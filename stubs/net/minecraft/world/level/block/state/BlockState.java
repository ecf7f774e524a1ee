// Stand-in for Minecraft (written from this mod's callers): one state of a block; behaviour is asked of its block.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.util.TriState;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values) { super(owner, values); }

    public Block getBlock() { return owner; }
    public boolean is(Block block) { return owner == block; }
    public boolean is(TagKey<Block> tag) { return tag.contains(owner); }
    public boolean isAir() { return owner.properties().isAir; }
    public boolean liquid() { return owner.properties().liquid; }
    public boolean canBeReplaced() { return owner.properties().replaceable; }
    public boolean canBeReplaced(BlockPlaceContext context) { return owner.canBeReplaced(this, context); }
    public boolean hasBlockEntity() { return owner instanceof EntityBlock; }
    public FluidState getFluidState() { return owner.getFluidState(this); }
    public SoundType getSoundType() { return owner.properties().soundType; }
    /**
     * Entity and position are ignored here, whereas NeoForge asks the block, which may change the
     * sound by position or entity.
     */
    public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) { return getSoundType(); }
    /** The stand-in blocks have no random model offset. */
    public net.minecraft.world.phys.Vec3 getOffset(BlockGetter level, BlockPos pos) { return net.minecraft.world.phys.Vec3.ZERO; }
    public int getLightEmission() { return owner.properties().lightEmission.applyAsInt(this); }
    public int getLightEmission(BlockGetter level, BlockPos pos) { return getLightEmission(); }
    public net.minecraft.world.level.block.RenderShape getRenderShape() { return owner.getRenderShape(this); }
    /** Picks a model variant at the position: the stand-in takes the packed position itself. */
    public long getSeed(BlockPos pos) { return pos.asLong(); }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) { return getShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getShape(this, level, pos, context); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return getCollisionShape(level, pos, CollisionContext.empty()); }
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) { return owner.getCollisionShape(this, level, pos, context); }
    public VoxelShape getOcclusionShape(BlockGetter level, BlockPos pos) { return owner.getOcclusionShape(this, level, pos); }
    public int getLightBlock(BlockGetter level, BlockPos pos) { return owner.getLightBlock(this, level, pos); }
    public boolean useShapeForLightOcclusion() { return owner.useShapeForLightOcclusion(this); }
    public boolean canOcclude() { return owner.properties().canOcclude; }
    public boolean isSolidRender(BlockGetter level, BlockPos pos) { return canOcclude() && Block.isShapeFullBlock(getOcclusionShape(level, pos)); }
    /** Solid as the game's legacy flag: forced solid, or a collision shape of some size. */
    public boolean blocksMotion() { return owner.properties().hasCollision && !liquid(); }

    /** Sturdy when one box of the collision shape covers the whole face at the block's edge. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // Unlike the game, which tests the face of the joined shape, boxes that cover the face
        // only together count as not sturdy here; a bottom slab (y 0 to 0.5) is sturdy downward
        // but not upward.
        Direction.Axis axis = face.getAxis();
        double plane = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : 0;
        for (AABB box : getCollisionShape(level, pos).toAabbs()) {
            boolean touches = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? box.max(axis) >= plane : box.min(axis) <= plane;
            boolean covers = true;
            for (Direction.Axis other : Direction.Axis.values()) {
                if (other != axis && (box.min(other) > 0 || box.max(other) < 1)) covers = false;
            }
            if (touches && covers) return true;
        }
        return false;
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }
    /** The stand-in's blocks have no render offset function, so every state sits at its block's corner. */
    public boolean hasOffsetFunction() { return false; }
    public BlockState updateShape(Direction dir, BlockState other, LevelAccessor level, BlockPos pos, BlockPos otherPos) { return owner.updateShape(this, dir, other, level, pos, otherPos); }
    public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) { owner.randomTick(this, level, pos, random); }
    public void tick(ServerLevel level, BlockPos pos, RandomSource random) { owner.tick(this, level, pos, random); }
    public void onPlace(Level level, BlockPos pos, BlockState old, boolean moved) { owner.onPlace(this, level, pos, old, moved); }
    public java.util.List<net.minecraft.world.item.ItemStack> getDrops(LootParams.Builder params) { return owner.getDrops(this, params); }
    public boolean isValidSpawn(BlockGetter level, BlockPos pos, EntityType<?> type) { return owner.properties().isValidSpawn.test(this, level, pos, type); }

    public TriState canSustainPlant(BlockGetter level, BlockPos pos, Direction face, BlockState plant) { return owner.canSustainPlant(this, level, pos, face, plant); }
    public BlockState getAppearance(BlockAndTintGetter level, BlockPos pos, Direction side, BlockState query, BlockPos queryPos) { return owner.getAppearance(this, level, pos, side, query, queryPos); }
    public net.neoforged.neoforge.common.enums.BubbleColumnDirection getBubbleColumnDirection() { return owner.getBubbleColumnDirection(this); }
    public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, net.minecraft.world.level.material.Fluid fluid) {
        return owner instanceof net.minecraft.world.level.block.LiquidBlockContainer container && container.canPlaceLiquid(player, level, pos, this, fluid);
    }
}
