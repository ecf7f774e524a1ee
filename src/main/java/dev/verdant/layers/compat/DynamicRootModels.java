/*
 * Replaces the baked model of every Dynamic Trees soil block state during client model baking, but
 * only when dynamictrees is loaded. bake() first gathers each terrain layer material's baked
 * models for heights 1 to 8 and shares them, with one bounded quad cache, across every wrapper.
 * Per block, the wrapper's getModelData reads the world and builds a Key: material slices, branch
 * radius, nine contact heights and a bark model. getRenderTypes and getQuads then react to that
 * Key, or delegate to the original model when it is absent. Quads are built once per distinct Key:
 * runs of equal material become translated layer models, topped by bark either clipped across a
 * 3×3 cell neighbourhood or as one centered column.
 */
package dev.verdant.layers.compat;

import com.dtteam.dynamictrees.block.branch.BranchBlock;
import com.dtteam.dynamictrees.block.soil.AerialRootsSoilProperties;
import com.dtteam.dynamictrees.block.soil.SoilBlock;
import com.dtteam.dynamictrees.tree.TreeHelper;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Wraps Dynamic Trees soil models so soil under a tree can render as stacked terrain layers with bark above. */
@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DynamicRootModels {
    /**
     * The presence of this property is what switches a soil block from its original rendering to
     * layered geometry.
     */
    private static final ModelProperty<Key> ROOT = new ModelProperty<>();

    /**
     * Record equality over all four fields lets identical columns share one cached quad list.
     * slices holds one material per filled eighth from the bottom up, and contactHeights holds
     * eighths indexed (z+1)*3+x+1 over the 3×3 cells.
     */
    private record Key(List<String> slices, int radius, List<Integer> contactHeights, BakedModel bark) {
    }

    @SubscribeEvent
    public static void bake(ModelEvent.ModifyBakingResult event) {
        if (!ModList.get().isLoaded("dynamictrees")) return;
        Map<String, BakedModel[]> sources = new HashMap<>();
        for (var entry : VerdantLayers.LAYERS.entrySet()) {
            // Indexed by layer count, so index 0 stays null and indices 1 to 8 hold the baked
            // layer models.
            BakedModel[] models = new BakedModel[9];
            for (int layers = 1; layers <= 8; layers++) {
                models[layers] = event.getModels().get(BlockModelShaper.stateToModelLocation(
                        entry.getValue().get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers)));
            }
            sources.put(entry.getKey(), models);
        }
        // One cache per bake, shared by all wrappers created in it and bounded at 2048 keys.
        Cache<Key, List<BakedQuad>> cache = CacheBuilder.newBuilder().maximumSize(2048).build();
        for (Block block : BuiltInRegistries.BLOCK) {
            if (!(block instanceof SoilBlock)) continue;
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel original = event.getModels().get(id);
                // States without a baked model keep no wrapper.
                if (original != null) event.getModels().put(id, new Model(original, sources, cache));
            }
        }
    }

    /** Soil model wrapper that swaps in cached layered geometry when the block carries root data. */
    private static final class Model extends BakedModelWrapper<BakedModel> {
        private final Map<String, BakedModel[]> sources;
        private final Cache<Key, List<BakedQuad>> cache;

        private Model(BakedModel original, Map<String, BakedModel[]> sources, Cache<Key, List<BakedQuad>> cache) {
            super(original);
            this.sources = sources;
            this.cache = cache;
        }

        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos position, BlockState state, ModelData data) {
            // Root soil blocks and soils holding fluid always keep the original model data.
            if (state.getBlock() instanceof AerialRootsSoilProperties.RootSoilBlock || !state.getFluidState().isEmpty()) {
                return originalModel.getModelData(level, position, state, data);
            }
            // Layering needs either a partial state or a block entity with stored slices; anything
            // else renders unchanged.
            if (!LayeredRoot.partial(state) && !(level.getBlockEntity(position) instanceof LayeredRoot.Data stored
                    && !stored.geostep$slices().isEmpty())) return originalModel.getModelData(level, position, state, data);
            BlockState above = level.getBlockState(position.above());
            BranchBlock branch = TreeHelper.getBranch(above);
            // Radius is capped at 24, and 0 means no branch, which later skips bark. With no
            // branch or no primitive log, oak bark is used.
            int radius = branch == null ? 0 : Math.min(24, branch.getRadius(above));
            Block log = branch == null ? Blocks.OAK_LOG
                    : branch.getFamily().getPrimitiveLog().orElse(Blocks.OAK_LOG);
            BakedModel bark = Minecraft.getInstance().getBlockRenderer().getBlockModel(log.defaultBlockState());
            return data.derive().with(ROOT, new Key(
                    LayeredRoot.slices(level, position, state,
                            ((SoilBlock) state.getBlock()).getPrimitiveSoilBlock()),
                    radius, LayeredRoot.contactHeights(level, position, state, radius), bark)).build();
        }

        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            // All layered geometry renders in cutout-mipped regardless of the original model's
            // layers.
            return data.has(ROOT) ? ChunkRenderTypeSet.of(RenderType.cutoutMipped())
                    : originalModel.getRenderTypes(state, random, data);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) {
            Key key = data.get(ROOT);
            if (key == null) return originalModel.getQuads(state, side, random, data, type);
            // Layered quads are only returned for the unculled (null-side) query, so neighbours
            // never cull them.
            if (side != null) return List.of();
            try {
                // The quad list is built once per Key, and build failures are rethrown with their
                // real cause.
                return cache.get(key, () -> geometry(key));
            } catch (ExecutionException failure) {
                throw new IllegalStateException("Cannot build layered native tree root", failure.getCause());
            }
        }

        private List<BakedQuad> geometry(Key key) {
            ArrayList<BakedQuad> quads = new ArrayList<>();
            // Equal neighbouring slices merge into one run. For example, [dirt, dirt, dirt, stone,
            // stone] gives dirt with bottom 0 and top 3 (height 3), then stone with bottom 3 and
            // top 5 (height 2).
            for (int bottom = 0, top; bottom < key.slices().size(); bottom = top) {
                String material = key.slices().get(bottom);
                top = bottom + 1;
                while (top < key.slices().size() && material.equals(key.slices().get(top))) top++;
                int height = top - bottom;
                // Every slice material must exist in both VerdantLayers.LAYERS and sources, or
                // lookup fails.
                BlockState source = VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                        .setValue(TerrainLayerBlock.LAYERS, height);
                BakedModel model = sources.get(material)[height];
                for (Direction side : Direction.values()) {
                    // Internal faces between runs are dropped: DOWN is kept only for the lowest
                    // run and UP only for the highest.
                    if ((side == Direction.DOWN && bottom > 0) || (side == Direction.UP && top < key.slices().size())) continue;
                    for (BakedQuad quad : faceQuads(model, source, side)) {
                        int[] vertices = quad.getVertices().clone();
                        int stride = vertices.length / 4;
                        for (int vertex = 0; vertex < 4; vertex++) {
                            // stride is ints per vertex and offset 1 selects y, which is raised by
                            // bottom/8. A run starting at slice 3 moves up 0.375.
                            int i = vertex * stride + 1;
                            vertices[i] = Float.floatToRawIntBits(Float.intBitsToFloat(vertices[i]) + bottom / 8.0F);
                        }
                        quads.add(new BakedQuad(vertices, quad.getTintIndex(), side, quad.getSprite(),
                                quad.isShade(), quad.hasAmbientOcclusion()));
                    }
                }
            }
            // A radius above 8 makes the half-width radius/16 exceed 0.5, so the bark square
            // spills into neighbouring cells. For example, radius 12 gives min −0.25 and max 1.25.
            if (key.slices().size() < 8 && key.radius() > 8) {
                float cylinder = key.radius() / 16.0F;
                float min = 0.5F - cylinder;
                float max = 0.5F + cylinder;
                // Each of the 3×3 cells clips the bark square to its own unit bounds.
                for (int z = -1; z <= 1; z++)
                    for (int x = -1; x <= 1; x++) {
                        float minX = Math.max(x, min);
                        float maxX = Math.min(x + 1, max);
                        float minZ = Math.max(z, min);
                        float maxZ = Math.min(z + 1, max);
                        // Each cell's bark starts at its contact height in eighths. A cell is
                        // skipped when the clip is empty or the contact reaches full height 8.
                        float minY = key.contactHeights().get((z + 1) * 3 + x + 1) / 8.0F;
                        if (minX >= maxX || minZ >= maxZ || minY >= 1.0F) continue;
                        // A side is drawn only where the clipped edge equals the square's
                        // boundary, so faces on inner cell seams are omitted.
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if ((side == Direction.WEST && minX != min) || (side == Direction.EAST && maxX != max)
                                    || (side == Direction.NORTH && minZ != min) || (side == Direction.SOUTH && maxZ != max))
                                continue;
                            appendBark(quads, key.bark(), side, minX, minY, minZ, maxX, 1.0F, maxZ);
                        }
                    }
            } else if (key.slices().size() < 8 && key.radius() > 0) {
                float cylinder = key.radius() / 16.0F;
                float startY = key.slices().size() / 8.0F;
                for (Direction side : Direction.Plane.HORIZONTAL)
                    for (BakedQuad quad : faceQuads(key.bark(), null, side)) {
                        int[] vertices = quad.getVertices().clone();
                        int stride = vertices.length / 4;
                        for (int vertex = 0; vertex < 4; vertex++) {
                            int i = vertex * stride;
                            float x = Float.intBitsToFloat(vertices[i]);
                            float y = Float.intBitsToFloat(vertices[i + 1]);
                            float z = Float.intBitsToFloat(vertices[i + 2]);
                            // Unit x and z map into the centered square [0.5−c, 0.5+c], and y maps
                            // into [startY, 1]. With radius 4 and three slices, x spans 0.25 to
                            // 0.75 and y spans 0.375 to 1.
                            vertices[i] = Float.floatToRawIntBits(0.5F - cylinder + x * cylinder * 2.0F);
                            vertices[i + 1] = Float.floatToRawIntBits(startY + y * (1.0F - startY));
                            vertices[i + 2] = Float.floatToRawIntBits(0.5F - cylinder + z * cylinder * 2.0F);
                        }
                        // A tint index of −1 leaves bark untinted.
                        quads.add(new BakedQuad(vertices, -1, side, quad.getSprite(),
                                quad.isShade(), quad.hasAmbientOcclusion()));
                    }
            }
            // The cached list is an immutable copy, so callers cannot alter shared geometry.
            return List.copyOf(quads);
        }

        /**
         * Stretches each face quad of the source, assumed to span 0 to 1, into the given box.
         */
        private static void appendBark(List<BakedQuad> quads, BakedModel source, Direction side,
                float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
            for (BakedQuad quad : faceQuads(source, null, side)) {
                int[] vertices = quad.getVertices().clone();
                int stride = vertices.length / 4;
                for (int vertex = 0; vertex < 4; vertex++) {
                    int i = vertex * stride;
                    float x = Float.intBitsToFloat(vertices[i]);
                    float y = Float.intBitsToFloat(vertices[i + 1]);
                    float z = Float.intBitsToFloat(vertices[i + 2]);
                    vertices[i] = Float.floatToRawIntBits(minX + x * (maxX - minX));
                    vertices[i + 1] = Float.floatToRawIntBits(minY + y * (maxY - minY));
                    vertices[i + 2] = Float.floatToRawIntBits(minZ + z * (maxZ - minZ));
                }
                quads.add(new BakedQuad(vertices, -1, side, quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()));
            }
        }

        /**
         * Collects both side-culled quads and unculled quads facing the side. The fixed seed 0
         * picks the same model variant every time, keeping cached geometry stable.
         */
        private static List<BakedQuad> faceQuads(BakedModel model, BlockState state, Direction side) {
            ArrayList<BakedQuad> quads = new ArrayList<>(model.getQuads(state, side, RandomSource.create(0)));
            for (BakedQuad quad : model.getQuads(state, null, RandomSource.create(0)))
                if (quad.getDirection() == side) quads.add(quad);
            return quads;
        }
    }
}
