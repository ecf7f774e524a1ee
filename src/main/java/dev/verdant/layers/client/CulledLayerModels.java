/*
 * Wraps every mixed-layer state model so that horizontal faces hidden by neighbouring blocks are
 * clipped away. getModelData packs the opaque height (0 to 8) of each horizontal neighbour into
 * one int stored under NEIGHBORS. getQuads uses those heights to clip the original quads through
 * LayerFaceClipper. Clipped lists are kept in a single weight-bounded cache, shared by all wrapped
 * states and keyed by the source quad list plus the relevant neighbour bits. bake runs at LOWEST
 * priority and then calls ConnectedLayerModels.install, so connected-texture wrapping sees these
 * wrappers.
 */
package dev.verdant.layers.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dev.verdant.layers.BuildingMaterials;
import dev.verdant.layers.MixedLayers;
import dev.verdant.layers.MixedTerrainLayerBlock;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CulledLayerModels {
    /**
     * Holds four 4-bit fields at shift (ordinal - 2) * 4: north in bits 0 to 3, south in 4 to 7,
     * west in 8 to 11, east in 12 to 15. For example, north 8 and east 3 give 8 | 3 << 12 =
     * 0x3008.
     */
    public static final ModelProperty<Integer> NEIGHBORS = new ModelProperty<>();

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void bake(ModelEvent.ModifyBakingResult event) {
        // Weight is an estimate of 128 plus 192 per quad, capped at 8 * 1024 * 1024. For example,
        // a six-quad list weighs 1280.
        Cache<Key, List<BakedQuad>> cache = CacheBuilder.newBuilder()
                .maximumWeight(8 * 1024 * 1024)
                .weigher((Key key, List<BakedQuad> quads) -> 128 + quads.size() * 192)
                .build();
        for (BlockState state : VerdantLayers.MIXED_LAYER.get()
                .getStateDefinition().getPossibleStates()) {
            ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
            BakedModel original = event.getModels().get(id);
            if (original != null) event.getModels().put(id, new Model(original, cache));
        }
        ConnectedLayerModels.install(event);
    }

    /** Height in layers up to which the block at pos hides side faces; 0 when any part of it is transparent. */
    public static int opaqueHeight(BlockAndTintGetter level, BlockPos pos) {
        BlockState neighbor = level.getBlockState(pos);
        // A mixed neighbour hides nothing if even one of its slices is transparent.
        if (neighbor.getBlock() instanceof MixedTerrainLayerBlock) {
            List<String> neighborSlices = MixedLayers.slices(level, pos, neighbor);
            for (int i = 0; i < neighborSlices.size(); i++)
                if (BuildingMaterials.transparent(neighborSlices.get(i))) return 0;
            return neighbor.getValue(TerrainLayerBlock.LAYERS);
        }
        if (neighbor.getBlock() instanceof TerrainLayerBlock stack)
            return BuildingMaterials.transparent(stack.material) ? 0
                    : neighbor.getValue(TerrainLayerBlock.LAYERS);
        return neighbor.isSolidRender(level, pos) ? 8 : 0;
    }

    public static final class Model extends BakedModelWrapper<BakedModel> {
        private final Cache<Key, List<BakedQuad>> cache;

        private Model(BakedModel original, Cache<Key, List<BakedQuad>> cache) {
            super(original);
            this.cache = cache;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData incoming) {
            int heights = 0;
            BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
            for (Direction side : Direction.Plane.HORIZONTAL)
                heights |= opaqueHeight(level, mutable.setWithOffset(pos, side)) << ((side.ordinal() - 2) * 4);
            // The original model's data is extended rather than replaced, so its own properties
            // are kept.
            return originalModel.getModelData(level, pos, state, incoming).derive()
                    .with(NEIGHBORS, heights).build();
        }

        // Quads of the wrapped model without neighbor clipping.
        public List<BakedQuad> unclipped(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
            return originalModel.getQuads(state, side, random, data, layer);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType layer) {
            List<BakedQuad> quads = originalModel.getQuads(state, side, random, data, layer);
            Integer heights = data.get(NEIGHBORS);
            // With no data, all-zero neighbour heights or no quads, the original list is returned
            // without clipping.
            if (heights == null || heights == 0 || quads.isEmpty()) return quads;
            // Only horizontal faces can be hidden by side neighbours; up and down faces pass
            // through.
            if (side != null && !side.getAxis().isHorizontal()) return quads;
            // Side-specific quads keep only that side's 4-bit field. General quads (side null)
            // take whatever bits LayerFaceClipper.relevant selects for them.
            int culled = side == null ? LayerFaceClipper.relevant(quads, heights)
                    : heights & (0xF << ((side.ordinal() - 2) * 4));
            if (culled == 0) return quads;
            Key key = new Key(quads, culled);
            // This checks the cache first, so a hit returns without going through the loader call.
            List<BakedQuad> cached = cache.getIfPresent(key);
            if (cached != null) return cached;
            try {
                return cache.get(key, () -> LayerFaceClipper.clip(quads, culled));
            } catch (ExecutionException failure) {
                // Cache.get wraps checked loader failures in ExecutionException; the cause is
                // rethrown unchecked.
                throw new IllegalStateException("Cannot clip terrain faces", failure.getCause());
            }
        }
    }

    /**
     * Cache key pairing the unclipped quad list with the neighbour bits used to clip it.
     */
    private record Key(List<BakedQuad> source, int neighbors) {}
}
