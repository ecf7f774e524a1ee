/*
 * Makes tree species accept layer blocks as soil and turn them into partial roots. Both soil
 * acceptance checks first translate the state with DynamicTreesSupport.soil. With the integration
 * on, saplings and root placement on layer blocks bypass the original logic. Roots on dry layers
 * are built directly with their HEIGHT copied from the layer count. Mixed material slices are
 * passed to the new block entity. doesRequireTileEntity and transitionToTree work together so the
 * slice data is kept. The entity is requested while slices exist, and slices read before the tree
 * forms are written back afterwards.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.dtteam.dynamictrees.block.soil.SoilBlock;
import com.dtteam.dynamictrees.block.soil.SoilHelper;
import com.dtteam.dynamictrees.block.soil.SpeciesBlockEntity;
import com.dtteam.dynamictrees.tree.species.Species;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.verdant.layers.IntegrationSettings;
import dev.verdant.layers.MixedLayers;
import dev.verdant.layers.MixedTerrainLayerBlock;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.compat.DynamicTreesSupport;
import dev.verdant.layers.compat.LayeredRoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.tree.species.Species", remap = false)
public abstract class SpeciesMixin {
    /**
     * An empty list is read as "any soil allows growth" in layerGrowth.
     */
    @Shadow @Final protected List<Block> acceptableBlocksForGrowth;

    /**
     * Calls the four-argument placeRootyDirtBlock overload. It is used only for waterlogged
     * layers, where the original placement is kept.
     */
    @Invoker("placeRootyDirtBlock")
    protected abstract void geostep$placeRootSoil(LevelAccessor level, BlockPos pos, BlockState primitiveSoil, int radius);

    @WrapMethod(method = "isAcceptableSoil(Lnet/minecraft/world/level/LevelReader;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z")
    private boolean layerSoil(LevelReader level, BlockPos pos, BlockState state, Operation<Boolean> original) {
        return original.call(level, pos, DynamicTreesSupport.soil(level, pos, state));
    }

    @WrapMethod(method = "isAcceptableSoilForWorldgen(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;)Z")
    private boolean generatedLayerSoil(LevelAccessor level, BlockPos pos, BlockState state, Operation<Boolean> original) {
        return original.call(level, pos, DynamicTreesSupport.soil(level, pos, state));
    }

    @WrapMethod(method = "canSaplingGrow")
    private boolean layerGrowth(LevelReader level, BlockPos pos, Operation<Boolean> original) {
        if (!IntegrationSettings.dynamicTrees()) return original.call(level, pos);
        var soil = level.getBlockState(pos.below());
        // Only a layer block below the sapling takes the custom path; all other soil runs the
        // original check.
        if (!(soil.getBlock() instanceof TerrainLayerBlock)) return original.call(level, pos);
        var primitive = DynamicTreesSupport.soil(level, pos.below(), soil).getBlock();
        // Compares the soil's primitive block, not the layer block. For example, a dirt layer
        // passes when dirt is in the list.
        return acceptableBlocksForGrowth.isEmpty() || acceptableBlocksForGrowth.contains(primitive);
    }

    @WrapMethod(method = "placeRootyDirtBlock(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;I)Z")
    private boolean groundedRoots(LevelAccessor level, BlockPos pos, int radius, Operation<Boolean> original) {
        if (!IntegrationSettings.dynamicTrees()) return original.call(level, pos, radius);
        var existing = level.getBlockState(pos);
        if (!(existing.getBlock() instanceof TerrainLayerBlock)) return original.call(level, pos, radius);

        Species self = (Species) (Object) this;
        // A waterlogged layer fails unless the species accepts it for worldgen.
        if (existing.getFluidState().is(FluidTags.WATER) && !self.isAcceptableSoilForWorldgen(level, pos, existing))
            return false;

        var primitive = DynamicTreesSupport.soil(level, pos, existing);
        // A soil with no registered properties can still be used when the species forces a soil
        // type.
        if (!SoilHelper.isSoilRegistered(primitive.getBlock()) && self.getForceSoil() == null)
            return false;

        if (existing.getFluidState().isEmpty()) {
            // Only mixed layer blocks have slices. Plain layers use an empty list, which keeps the
            // block entity optional.
            var slices = existing.getBlock() instanceof MixedTerrainLayerBlock
                ? MixedLayers.slices(level, pos, existing)
                : List.<String>of();

            var properties = self.getForceSoil() != null
                ? self.getForceSoil()
                : SoilHelper.getProperties(primitive.getBlock());

            // The third argument asks for a block-entity variant when there are slices to store or
            // when the species already needs an entity. Without it, the slices would have nowhere
            // to live.
            var root = properties.getSoilState(
                primitive,
                radius,
                !slices.isEmpty() || self.doesRequireTileEntity(level, pos));

            if (root.hasProperty(LayeredRoot.HEIGHT))
                root = root.setValue(LayeredRoot.HEIGHT, existing.getValue(TerrainLayerBlock.LAYERS));

            if (!level.setBlock(pos, root, Block.UPDATE_ALL))
                return false;

            // Slices are written only after setBlock, because the entity that receives them is
            // created by that placement.
            if (!slices.isEmpty() && level.getBlockEntity(pos) instanceof LayeredRoot.Data data)
                data.geostep$setSlices(slices);
        } else {
            geostep$placeRootSoil(level, pos, primitive, radius);
        }

        // Assigns the species to the entity whichever branch placed the block.
        if (level.getBlockEntity(pos) instanceof SpeciesBlockEntity speciesEntity)
            speciesEntity.setSpecies(self);

        // Placement counts as successful only if a soil block now occupies the position.
        return level.getBlockState(pos).getBlock() instanceof SoilBlock;
    }

    @WrapMethod(method = "doesRequireTileEntity")
    private boolean preserveMixedRootData(LevelAccessor level, BlockPos pos, Operation<Boolean> original) {
        // While slices are stored, an entity is always reported as needed, so transitions keep the
        // entity that holds them.
        return level.getBlockEntity(pos) instanceof LayeredRoot.Data data && !data.geostep$slices().isEmpty()
            || original.call(level, pos);
    }

    @WrapMethod(method = "transitionToTree(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Z")
    private boolean preserveVariantCapData(Level level, BlockPos pos, Operation<Boolean> original) {
        var soilPos = pos.below();
        var before = level.getBlockState(soilPos);
        // The slices must be read before the original call, because that call replaces the soil
        // block and its data.
        var slices = before.getBlock() instanceof MixedTerrainLayerBlock
            ? MixedLayers.slices(level, soilPos, before)
            : List.<String>of();

        boolean result = original.call(level, pos);
        var root = level.getBlockState(soilPos);
        if (result && !slices.isEmpty() && root.getBlock() instanceof SoilBlock) {
            // IS_VARIANT is written only when it is false, which avoids a redundant block update.
            if (!root.getValue(SoilBlock.IS_VARIANT))
                level.setBlock(soilPos, root.setValue(SoilBlock.IS_VARIANT, true), Block.UPDATE_ALL);
            // Writes back the slices captured earlier and then sets the species, because the soil
            // block may have been replaced during the transition.
            if (level.getBlockEntity(soilPos) instanceof LayeredRoot.Data data)
                data.geostep$setSlices(slices);
            if (level.getBlockEntity(soilPos) instanceof SpeciesBlockEntity speciesEntity)
                speciesEntity.setSpecies((Species) (Object) this);
        }

        // Returns the original result unchanged; the restore step only runs when that result was
        // true.
        return result;
    }
}
