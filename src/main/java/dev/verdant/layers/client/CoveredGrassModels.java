/*
 * For the vanilla grass block and the full 8-layer grass-layer states, swaps the baked model for a
 * wrapper that draws the plain dirt model wherever GrassCover.covered reports the position as
 * covered. getModelData works out the flag for each position and stores it under COVERED.
 * getRenderTypes and getQuads then read that flag to pick either the dirt output or the original
 * output. This handler uses default priority, so CulledLayerModels, which runs at LOWEST, wraps
 * afterwards.
 */
package dev.verdant.layers.client;

import dev.verdant.layers.GrassCover;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CoveredGrassModels {
    private static final ModelProperty<Boolean> COVERED = new ModelProperty<>();

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        BakedModel dirt = event.getModels().get(
                BlockModelShaper.stateToModelLocation(Blocks.DIRT.defaultBlockState()));
        // Without a baked dirt model there is nothing to swap to, so no model is wrapped.
        if (dirt == null) return;
        for (Block block : List.of(Blocks.GRASS_BLOCK, VerdantLayers.LAYERS.get("grass").get())) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                // Vanilla grass is not a TerrainLayerBlock, so all of its states pass this check;
                // grass layers pass only when LAYERS is 8.
                if (state.getBlock() instanceof TerrainLayerBlock && state.getValue(TerrainLayerBlock.LAYERS) != 8) continue;
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel original = event.getModels().get(id);
                if (original != null) event.getModels().put(id, new Model(original, dirt));
            }
        }
    }

    private static final class Model extends BakedModelWrapper<BakedModel> {
        private final BakedModel dirt;

        Model(BakedModel original, BakedModel dirt) {
            super(original);
            this.dirt = dirt;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos position, BlockState state, ModelData wrapped) {
            ModelData original = originalModel.getModelData(level, position, state, wrapped);
            boolean covered = GrassCover.covered(level, position, state);
            // When the block is uncovered and no earlier flag exists, the original data is
            // returned as is. An earlier flag is overwritten with false.
            if (!covered && original.get(COVERED) == null) return original;
            return original.derive().with(COVERED, covered).build();
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            // Render types come from the dirt default state, so the passes match the dirt quads
            // returned by getQuads.
            return Boolean.TRUE.equals(data.get(COVERED))
                    ? dirt.getRenderTypes(Blocks.DIRT.defaultBlockState(), random, ModelData.EMPTY)
                    : originalModel.getRenderTypes(state, random, data);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType layer) {
            // The dirt quads ignore the wrapped state and model data, and take only the side,
            // random and layer.
            return Boolean.TRUE.equals(data.get(COVERED))
                    ? dirt.getQuads(Blocks.DIRT.defaultBlockState(), side, random, ModelData.EMPTY, layer)
                    : originalModel.getQuads(state, side, random, data, layer);
        }
    }
}
