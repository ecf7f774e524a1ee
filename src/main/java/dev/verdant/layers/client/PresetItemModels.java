/*
 * Makes each layer_preset item stack render as a preview of the mixed layer block built from that
 * stack's configuration. During baking, the item's inventory model is wrapped in Root, whose
 * overrides read the stack's LayerConfiguration and return a cached Preview. Stacks without a
 * configuration fall back to the plain item model. Preview draws the mixed layer block's quads for
 * a state whose layer count equals the material count, passing the materials as model data. It
 * keeps the item model's display transforms.
 */
package dev.verdant.layers.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.verdant.layers.LayerConfiguration;
import dev.verdant.layers.LayerPresetItem;
import dev.verdant.layers.MixedLayerEntity;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "verdantlayers", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PresetItemModels {
    /**
     * LOW priority runs this after higher-priority handlers, so it wraps whatever item model they
     * left in the map.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void bake(ModelEvent.ModifyBakingResult event) {
        var key = ModelResourceLocation.inventory(ResourceLocation.fromNamespaceAndPath("verdantlayers", "layer_preset"));
        BakedModel source = event.getModels().get(key);
        // If either the item model or the block model is absent, the map is left untouched.
        if (source == null) return;
        BakedModel layers = event.getModels().get(BlockModelShaper.stateToModelLocation(
                VerdantLayers.MIXED_LAYER.get().defaultBlockState()));
        if (layers != null) event.getModels().put(key, new Root(source, layers));
    }

    private static final class Root extends BakedModelWrapper<BakedModel> {
        /**
         * Stacks with equal configurations share one Preview. Guava evicts entries once more than
         * 256 are held, and an evicted Preview is rebuilt on the next request.
         */
        private final Cache<LayerConfiguration, BakedModel> cache = CacheBuilder.newBuilder().maximumSize(256).build();
        private final ItemOverrides overrides;

        Root(BakedModel source, BakedModel layers) {
            super(source);
            this.overrides = new ItemOverrides() {
                @Override
                public BakedModel resolve(BakedModel model, ItemStack stack, ClientLevel level, LivingEntity entity, int seed) {
                    var config = LayerPresetItem.configuration(stack);
                    // Stacks without a configuration draw the unmodified item model.
                    if (config == null) return source;
                    try {
                        return cache.get(config, () -> new Preview(source, layers, config));
                    } catch (ExecutionException e) {
                        // The Preview constructor's checked failure is rethrown unchecked with its
                        // original cause.
                        throw new IllegalStateException("Cannot preview layer preset", e.getCause());
                    }
                }
            };
        }

        @Override
        public ItemOverrides getOverrides() {
            return overrides;
        }
    }

    private static final class Preview extends BakedModelWrapper<BakedModel> {
        private final BakedModel layers;
        private final BlockState state;
        private final ModelData data;

        Preview(BakedModel source, BakedModel layers, LayerConfiguration config) {
            super(source);
            this.layers = layers;
            // The layer count is the material count. Three materials give a three-layer block
            // state.
            this.state = VerdantLayers.MIXED_LAYER.get().defaultBlockState()
                    .setValue(TerrainLayerBlock.LAYERS, config.materials().size());
            // The block model receives the materials through ModelData, keyed by
            // MixedLayerEntity.SLICES.
            this.data = ModelData.builder().with(MixedLayerEntity.SLICES, config.materials()).build();
        }

        @Override
        public List<BakedQuad> getQuads(BlockState ignored, Direction face, RandomSource random) {
            // The caller's state is ignored; every call draws the block model with the preview
            // state and data.
            return layers.getQuads(state, face, random, data, null);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState ignored, Direction face, RandomSource random, ModelData unused, RenderType type) {
            // The caller's ModelData and render type are ignored too, so every pass gets the same
            // preview quads.
            return getQuads(ignored, face, random);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            // A single pass with this model, so the preview is drawn rather than the wrapped item
            // model.
            return List.of(this);
        }

        @Override
        public List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
            // Block render types become entity render types for item rendering. Seed 0 keeps the
            // list the same on every call.
            return layers.getRenderTypes(state, RandomSource.create(0L), data).asList().stream()
                    .map(type -> RenderTypeHelper.getEntityRenderType(type, fabulous)).toList();
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext type, PoseStack poses, boolean left) {
            // Applies the item model's transform for the display context, then returns this rather
            // than the wrapped model, so the preview quads are the ones drawn.
            getTransforms().getTransform(type).apply(left, poses);
            return this;
        }

        @Override
        public ItemOverrides getOverrides() {
            // An empty override list stops further override resolution once a Preview has been
            // chosen.
            return ItemOverrides.EMPTY;
        }
    }
}
