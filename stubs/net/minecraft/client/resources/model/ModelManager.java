// Stand-in for Minecraft (written from this mod's callers): the baked models by location; the stand-in bakes none from resources.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();

    /** The models the model-baking event hands to mods to read and replace. */
    public Map<ModelResourceLocation, BakedModel> getBakedRegistry() { return bakedRegistry; }
    public BakedModel getModel(ModelResourceLocation id) { return bakedRegistry.get(id); }
}
