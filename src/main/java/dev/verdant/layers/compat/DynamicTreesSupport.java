/*
 * Translates this mod's terrain layer blocks into the plain blocks a tree integration expects, and
 * recognises that integration's saplings. Every method checks IntegrationSettings.dynamicTrees()
 * first and returns its input unchanged when that is off. isSapling caches a superclass-name check
 * per block class. base maps a single-material layer to its registered base block. material
 * resolves a mixed layer to its top state, then applies base and carries MOISTURE over. The two
 * soil overloads add the waterlogged case and differ in how they treat mixed layers.
 */
package dev.verdant.layers.compat;

import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.MixedLayers;
import dev.verdant.layers.MixedTerrainLayerBlock;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Optional DynamicTrees facade; saplings are recognised by class name so DynamicTrees classes are never loaded here. */
public final class DynamicTreesSupport {
    private DynamicTreesSupport() {
    }

    /**
     * Caches one result per block class, so the superclass walk runs at most once per class;
     * comparing names instead of using instanceof keeps the external class from being loaded.
     */
    private static final ClassValue<Boolean> SAPLINGS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            // Walks from the class up to Object, so subclasses of the sapling block also match; if
            // no ancestor has that name the result is false.
            for (var current = type; current != null; current = current.getSuperclass()) {
                if (current.getName().equals("com.dtteam.dynamictrees.block.sapling.DynamicSaplingBlock")) return true;
            }
            return false;
        }
    };

    public static boolean isSapling(Block block) {
        // The setting is checked first, so the class cache is not consulted while the integration
        // is off.
        return IntegrationSettings.dynamicTrees() && SAPLINGS.get(block.getClass());
    }

    public static Block base(Block block) {
        if (!IntegrationSettings.dynamicTrees()) return block;
        // Mixed layers have no single material, so they come back unchanged; material() resolves
        // them to their top state before calling this.
        if (block instanceof MixedTerrainLayerBlock) return block;
        // Plain layers map by their material key, so a layer whose material is "grass" yields the
        // base block registered under "grass"; any other block passes through.
        return block instanceof TerrainLayerBlock layer ? VerdantLayers.BASE_BLOCKS.get(layer.material) : block;
    }

    public static BlockState material(BlockGetter level, BlockPos pos, BlockState state) {
        if (!IntegrationSettings.dynamicTrees()) return state;
        if (!(state.getBlock() instanceof TerrainLayerBlock)) return state;
        // A mixed layer has no material of its own, so the level is read to find the state of its
        // top layer.
        var top = state.getBlock() instanceof MixedTerrainLayerBlock
                ? MixedLayers.topState(level, pos, state) : state;
        var base = base(top.getBlock()).defaultBlockState();
        // Moisture comes from the original state, not the top state, and is copied only when the
        // base block declares that property.
        if (base.hasProperty(TerrainLayerBlock.MOISTURE)) {
            base = base.setValue(TerrainLayerBlock.MOISTURE, state.getValue(TerrainLayerBlock.MOISTURE));
        }
        return base;
    }

    public static BlockState soil(BlockGetter level, BlockPos pos, BlockState state) {
        if (!IntegrationSettings.dynamicTrees()) return state;
        if (!(state.getBlock() instanceof TerrainLayerBlock)) return state;
        // A waterlogged layer reports as water, so the tree code sees water there instead of soil.
        return state.getFluidState().is(FluidTags.WATER)
                ? Blocks.WATER.defaultBlockState() : material(level, pos, state);
    }

    public static BlockState soil(BlockState state) {
        if (!IntegrationSettings.dynamicTrees()) return state;
        if (!(state.getBlock() instanceof TerrainLayerBlock)) return state;
        if (state.getFluidState().is(FluidTags.WATER)) return Blocks.WATER.defaultBlockState();
        // Without a level and position the top of a mixed layer cannot be read, so mixed layers
        // fall back to air here.
        if (state.getBlock() instanceof MixedTerrainLayerBlock) return Blocks.AIR.defaultBlockState();
        BlockState primitive = base(state.getBlock()).defaultBlockState();
        return primitive.hasProperty(TerrainLayerBlock.MOISTURE)
                ? primitive.setValue(TerrainLayerBlock.MOISTURE, state.getValue(TerrainLayerBlock.MOISTURE)) : primitive;
    }
}
