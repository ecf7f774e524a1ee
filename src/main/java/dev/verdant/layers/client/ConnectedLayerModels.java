/*
 * Runs only when the continuity mod is loaded. Each grass-block, grass-layer and mixed-layer model
 * that already carries one of this package's own wrappers is wrapped again in continuity's
 * connected-texture model, so connected textures still apply on top of them. The constructor is
 * found by reflection, and install is called from CulledLayerModels.bake after both wrappers are
 * in place. Models with any other class are left as they are.
 */
package dev.verdant.layers.client;

import dev.verdant.layers.VerdantLayers;

import java.lang.reflect.Constructor;
import java.util.List;

import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ModelEvent;

import org.slf4j.LoggerFactory;

public final class ConnectedLayerModels {

    public static void install(ModelEvent.ModifyBakingResult event) {
        if (!ModList.get().isLoaded("continuity")) return;
        Constructor<?> wrapper = wrapper();
        if (wrapper == null) return;
        int wrapped = 0;
        for (Block block : List.of(Blocks.GRASS_BLOCK, VerdantLayers.LAYERS.get("grass").get(), VerdantLayers.MIXED_LAYER.get())) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation id = BlockModelShaper.stateToModelLocation(state);
                BakedModel original = event.getModels().get(id);
                if (original == null) continue;
                String originalClass = original.getClass().getName();
                // Classes are matched by name, so only models already replaced by
                // CoveredGrassModels or CulledLayerModels are wrapped.
                if (!originalClass.equals("dev.verdant.layers.client.CoveredGrassModels$Model")
                        && !originalClass.equals("dev.verdant.layers.client.CulledLayerModels$Model")) continue;
                try {
                    event.getModels().put(id, (BakedModel) wrapper.newInstance(original, state));
                    wrapped++;
                } catch (ReflectiveOperationException failure) {
                    // A failed construction aborts model baking instead of leaving a partly
                    // wrapped set.
                    throw new IllegalStateException("Cannot preserve Continuity processing for Geostep layers", failure);
                }
            }
        }
        LoggerFactory.getLogger("GeostepCTM")
                .info("Connected textures retained outside {} covered-grass/mixed-layer models ({})",
                        wrapped, wrapper.getDeclaringClass().getName());
    }

    private ConnectedLayerModels() {}

    /**
     * Tries both class names in order and returns the first one that has a (BakedModel,
     * BlockState) constructor, or null if neither exists. Passing false loads the class without
     * initialising it.
     */
    private static Constructor<?> wrapper() {
        for (String name : List.of("me.pepperbell.continuity.client.model.CtmBakedModel",
                "me.pepperbell.continuity.client.model.bakedmodel.CtmBakedModel")) {
            try {
                return Class.forName(name, false, ConnectedLayerModels.class.getClassLoader())
                        .getConstructor(BakedModel.class, BlockState.class);
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
        }
        return null;
    }
}
