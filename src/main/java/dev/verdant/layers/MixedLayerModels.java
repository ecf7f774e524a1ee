/*
 * Replaces the baked model of every mixed layer block state with a wrapper that rebuilds its quads
 * from the baked models of the single-material layer blocks. During the baking event, bake builds
 * a grid of models for each material, indexed by moisture and layer count, and wraps each mixed
 * state's model with Model. All wrappers share one geometry cache. At render time getModelData
 * puts the slice list into the model data, and getRenderTypes, getParticleIcon and getQuads read
 * it back. getQuads builds or reuses a Geometry for that slice list and moisture by stacking one
 * segment per run of equal materials.
 */
package dev.verdant.layers;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Renders mixed layer blocks by stacking the baked models of each material's own layer block,
 * one segment per run of equal materials.
 */
@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class MixedLayerModels {
    /**
     * Cache key: records compare their components with equals, so stacks with equal slice lists
     * and equal moisture share one Geometry.
     */
    private record Key(List<String> slices, int moisture) {}
    /**
     * Holds seven quad lists. Indexes 0 to 5 follow Direction.ordinal, and index 6 holds the quads
     * that no side culls, which are the ones asked for with a null side.
     */
    private record Geometry(List<List<BakedQuad>> faces) {}

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        Map<String, BakedModel[][]> layerModels = new HashMap<>();
        for (var entry : VerdantLayers.LAYERS.entrySet()) {
            // The array is indexed as [moisture][layers]. The second dimension has 9 entries so
            // that layer counts 1 to 8 can be used directly, which leaves column 0 unused. For
            // materials without a MOISTURE property, trySetValue leaves the state unchanged, so
            // every moisture row holds the same models.
            var models = new BakedModel[8][9];
            for (int moisture = 0; moisture < 8; moisture++) {
                for (int layers = 1; layers <= 8; layers++) {
                    var state = entry.getValue().get().defaultBlockState()
                            .setValue(TerrainLayerBlock.LAYERS, layers)
                            .trySetValue(TerrainLayerBlock.MOISTURE, moisture);
                    models[moisture][layers] = event.getModels()
                            .get(BlockModelShaper.stateToModelLocation(state));
                }
            }
            layerModels.put(entry.getKey(), models);
        }
        // Capped at 1024 entries. An evicted Geometry is simply rebuilt the next time it is asked
        // for. One cache instance is shared by every wrapper created in this pass.
        Cache<Key, Geometry> geometry = CacheBuilder.newBuilder().maximumSize(1024).build();
        for (var state : VerdantLayers.MIXED_LAYER.get().getStateDefinition().getPossibleStates()) {
            var location = BlockModelShaper.stateToModelLocation(state);
            var original = event.getModels().get(location);
            // States that have no baked model are not wrapped.
            if (original != null) {
                event.getModels().put(location, new Model(original, layerModels, geometry));
            }
        }
    }

    private static final class Model extends BakedModelWrapper<BakedModel> {
        private final Map<String, BakedModel[][]> sources;
        private final Cache<Key, Geometry> geometry;

        private Model(
                BakedModel original,
                Map<String, BakedModel[][]> sources,
                Cache<Key, Geometry> geometry) {
            super(original);
            this.sources = sources;
            this.geometry = geometry;
        }

        @Override
        public ModelData getModelData(
                BlockAndTintGetter level,
                BlockPos position,
                BlockState state,
                ModelData data) {
            var slices = MixedLayers.slices(level, position, state);
            // This compares references, so the data is reused only when it already holds this
            // exact list object. An equal but distinct list still produces a derived copy.
            if (data.get(MixedLayerEntity.SLICES) == slices) {
                return data;
            }
            return data.derive().with(MixedLayerEntity.SLICES, slices).build();
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(
                BlockState state,
                RandomSource random,
                ModelData data) {
            // One transparent slice moves the whole block to the translucent layer. Missing
            // slices, or slices with no transparent material, use cutout mipped.
            var slices = data.get(MixedLayerEntity.SLICES);
            return ChunkRenderTypeSet.of(slices != null && slices.stream().anyMatch(
                    BuildingMaterials::transparent) ? RenderType.translucent() :
                    RenderType.cutoutMipped());
        }

        @Override
        public TextureAtlasSprite getParticleIcon(ModelData data) {
            var slices = data.get(MixedLayerEntity.SLICES);
            // The particle comes from the top slice's model at moisture 0 with one layer. When
            // there are no slices, the original model's particle is used.
            return slices == null || slices.isEmpty() ? super.getParticleIcon(data) :
                    sources.get(slices.getLast())[0][1].getParticleIcon();
        }

        @Override
        public List<BakedQuad> getQuads(
                BlockState state,
                Direction side,
                RandomSource random,
                ModelData data,
                RenderType renderType) {
            var slices = data.get(MixedLayerEntity.SLICES);
            if (slices == null || slices.isEmpty()) {
                return originalModel.getQuads(state, side, random, data, renderType);
            }
            // Moisture is read from the mixed block's own state, so stacks that differ only in
            // moisture get separate cache entries.
            var key = new Key(slices, state.getValue(TerrainLayerBlock.MOISTURE));
            try {
                // A null side maps to index 6, the unculled list, and every other side maps to its
                // ordinal. The loader runs only for keys that are absent. Failures reported as
                // ExecutionException are rethrown unchecked with their cause.
                return geometry.get(key, () -> geometry(key)).faces()
                        .get(side == null ? 6 : side.ordinal());
            } catch (ExecutionException exception) {
                throw new IllegalStateException(
                        "Cannot build mixed terrain model", exception.getCause());
            }
        }

        /**
         * Builds the geometry segment by segment. For example, [dirt, dirt, sand] becomes a dirt
         * segment of height 2 starting at 0 and a sand segment of height 1 starting at 2, so the
         * sand quads are raised by 2/8 = 0.25.
         */
        private Geometry geometry(Key key) {
            var faces = new ArrayList<List<BakedQuad>>();
            for (int i = 0; i < 7; i++) {
                faces.add(new ArrayList<>());
            }
            int layerCount = key.slices().size();
            int start = 0;
            while (start < layerCount) {
                var material = key.slices().get(start);
                int end = start + 1;
                // Extends end over the run of slices that share the starting slice's material.
                while (end < layerCount && key.slices().get(end).equals(material)) {
                    end++;
                }
                int segmentHeight = end - start;
                var state = VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                        .setValue(TerrainLayerBlock.LAYERS, segmentHeight)
                        .trySetValue(TerrainLayerBlock.MOISTURE, key.moisture());
                // Looks the model up in the grid built during baking. A null entry means no model
                // was baked for this material, height and moisture.
                var segment = sources.get(material)[key.moisture()][segmentHeight];
                if (segment == null) {
                    throw new IllegalStateException("Missing mixed-stack model for " + material);
                }
                for (var face : Direction.values()) {
                    // Faces between two segments are hidden unless the neighbouring segment is
                    // transparent.
                    if (face == Direction.DOWN && start != 0 &&
                            !BuildingMaterials.transparent(key.slices().get(start - 1))) {
                        continue;
                    }
                    if (face == Direction.UP && end != layerCount &&
                            !BuildingMaterials.transparent(key.slices().get(end))) {
                        continue;
                    }
                    // Gathers the quads for this face from the side list and from those unculled
                    // quads whose direction matches. The fixed seed 0 makes every build return the
                    // same quads, so cached geometry stays stable.
                    var direct = new ArrayList<>(segment.getQuads(state, face, RandomSource.create(0)));
                    for (var quad : segment.getQuads(state, null, RandomSource.create(0))) {
                        if (quad.getDirection() == face) {
                            direct.add(quad);
                        }
                    }
                    // Top and bottom faces that lie inside the block are never culled by a
                    // neighbour, so they go into the unculled list.
                    int targetFace = face == Direction.UP && end < 8 ||
                            face == Direction.DOWN && start > 0 ? 6 : face.ordinal();
                    for (var quad : direct) {
                        // Cloning means the source model's vertex array is never changed.
                        int[] vertices = quad.getVertices().clone();
                        // stride is the number of ints per vertex. Offset 1 within each vertex is
                        // the Y position float, and it is raised by start/8 of a block. A segment
                        // starting at slice 3 moves up 0.375.
                        int stride = vertices.length / 4;
                        for (int vertex = 0; vertex < 4; vertex++) {
                            int offset = vertex * stride + 1;
                            vertices[offset] = Float.floatToRawIntBits(
                                    Float.intBitsToFloat(vertices[offset]) + start / 8F);
                        }
                        faces.get(targetFace).add(new BakedQuad(vertices, quad.getTintIndex(), face,
                                quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
                    }
                }
                start = end;
            }
            // The lists are copied into unmodifiable lists, so callers cannot change cached
            // geometry.
            return new Geometry(faces.stream().map(List::copyOf).toList());
        }
    }
}
