/*
 * Defines the mixed layer block, whose slice materials live in a MixedLayerEntity. Most of its
 * behaviour defers to the plain layer state of the top material through MixedLayers.topState. A
 * TRANSLUCENT state property, set when any slice is transparent, clears the occlusion shape and
 * the light blocking. Drops merge equal materials into one stack per material, and pick-block
 * returns a preset item built from the slice list. Random ticks change moisture only while the top
 * material is farmland, and tool modification and bonemeal are turned off.
 */
package dev.verdant.layers;

import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.ItemAbility;
import net.neoforged.neoforge.common.util.TriState;

public final class MixedTerrainLayerBlock extends TerrainLayerBlock implements EntityBlock {
    public static final BooleanProperty TRANSLUCENT = BooleanProperty.create("translucent");

    public MixedTerrainLayerBlock(BlockBehaviour.Properties properties) {
        // "dirt" is the base material, so a mixed block without an entity reports dirt slices.
        super("dirt", properties);
        registerDefaultState(defaultBlockState().setValue(TRANSLUCENT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TRANSLUCENT);
    }

    @Override
    protected VoxelShape getOcclusionShape(
            BlockState state,
            BlockGetter level,
            BlockPos position) {
        // With an empty occlusion shape, neighbouring faces are not culled against a stack that
        // has a transparent slice.
        return state.getValue(TRANSLUCENT) ? Shapes.empty() :
                super.getOcclusionShape(state, level, position);
    }

    @Override
    protected int getLightBlock(
            BlockState state,
            BlockGetter level,
            BlockPos position) {
        // A translucent stack lets light pass fully.
        return state.getValue(TRANSLUCENT) ? 0 :
                super.getLightBlock(state, level, position);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(MixedTerrainLayerBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new MixedLayerEntity(position, state);
    }

    @Override
    public TriState canSustainPlant(
            BlockState state,
            BlockGetter level,
            BlockPos position,
            Direction facing,
            BlockState plant) {
        // Plant support is decided by the top material's state, queried at this position.
        var top = MixedLayers.topState(level, position, state);
        return top.getBlock()
                .canSustainPlant(top, level, position, facing, plant);
    }

    @Override
    public BlockState getAppearance(
            BlockState state,
            BlockAndTintGetter level,
            BlockPos position,
            Direction side,
            BlockState queryState,
            BlockPos queryPosition) {
        // Other blocks see the top material's appearance.
        var top = MixedLayers.topState(level, position, state);
        return top.getBlock()
                .getAppearance(top, level, position, side, queryState, queryPosition);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder context) {
        var entity = context.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // Without a mixed entity, the block drops dirt, one per layer. The entity's list is used
        // as stored, without the padding that MixedLayers.slices applies.
        var slices = entity instanceof MixedLayerEntity mixed ? mixed.slices() :
                Collections.nCopies(state.getValue(LAYERS), "dirt");
        // The LinkedHashMap keeps materials in order of first appearance, bottom first. For
        // example, [dirt, sand, dirt] drops 2 dirt and then 1 sand.
        var counts = new LinkedHashMap<String, Integer>();
        for (var material : slices) {
            counts.merge(material, 1, Integer::sum);
        }
        return counts.entrySet().stream().map(entry -> new ItemStack(
                VerdantLayers.LAYERS.get(entry.getKey()).get().asItem(),
                entry.getValue())).toList();
    }

    @Override
    public ItemStack getCloneItemStack(
            LevelReader level,
            BlockPos position,
            BlockState state) {
        // The pick-block item carries the full, height-adjusted slice list.
        return LayerPresetItem.stack(MixedLayers.slices(level, position, state));
    }

    @Override
    public void stepOn(Level level, BlockPos position, BlockState state, Entity entity) {
        var top = MixedLayers.topState(level, position, state);
        // Any other top material falls back to the ordinal layer behaviour.
        if (top.getBlock() instanceof MagmaTerrainLayerBlock) {
            // A magma top slice behaves like a plain magma layer.
            top.getBlock().stepOn(level, position, top, entity);
        } else {
            super.stepOn(level, position, state, entity);
        }
    }

    @Override
    public boolean isFertile(BlockState state, BlockGetter level, BlockPos position) {
        var top = MixedLayers.topState(level, position, state);
        return top.getBlock().isFertile(top, level, position);
    }

    @Override
    protected void randomTick(
            BlockState state,
            ServerLevel level,
            BlockPos position,
            RandomSource random) {
        var top = MixedLayers.topState(level, position, state);
        // Only a farmland top slice takes part in moisture updates.
        if (!((TerrainLayerBlock) top.getBlock()).material.equals("farmland")) {
            return;
        }
        boolean wet = level.isRainingAt(position.above());
        // Searches a box reaching 4 blocks out horizontally, covering this level and the one
        // above. Any water in it makes the block wet, as does rain above.
        for (var nearby : BlockPos.betweenClosed(
                position.offset(-4, 0, -4), position.offset(4, 1, 4))) {
            if (level.getFluidState(nearby).is(FluidTags.WATER)) {
                wet = true;
                break;
            }
        }
        int moisture = state.getValue(MOISTURE);
        // Wet sets moisture straight to 7, and dry lowers it by one down to 0. For example, 3
        // becomes 2 and 0 stays 0.
        int next = wet ? 7 : Math.max(0, moisture - 1);
        // The block is written only when the value changes, which avoids needless block updates.
        if (next != moisture) {
            level.setBlock(position, state.setValue(MOISTURE, next), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public BlockState getToolModifiedState(
            BlockState state,
            UseOnContext context,
            ItemAbility ability,
            boolean simulate) {
        // Returning null means no tool changes this block.
        return null;
    }

    @Override
    public boolean isValidBonemealTarget(
            LevelReader level,
            BlockPos position,
            BlockState state) {
        // Bonemeal never applies to a mixed stack.
        return false;
    }
}
