// Stand-in for Minecraft (written from this mod's callers): the block renderer's model lookup.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public BlockRenderDispatcher(ModelManager modelManager) { this.modelManager = modelManager; }

    public ModelBlockRenderer getModelRenderer() { return modelRenderer; }
    /**
     * A state with no baked model gives null here, where the game falls back to its missing model.
     */
    public BakedModel getBlockModel(BlockState state) { return modelManager.getModel(BlockModelShaper.stateToModelLocation(state)); }
}
