// Stand-in for Minecraft and NeoForge (written from this mod's callers): a baked model, the quads it draws per side (null = unsided).
package net.minecraft.client.resources.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    // NeoForge's model extension.
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType type) { return getQuads(state, side, random); }
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData data) { return data; }
    /** The stand-in gives a model no render types of its own. */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) { return ChunkRenderTypeSet.of(); }
    default TextureAtlasSprite getParticleIcon(ModelData data) { return getParticleIcon(); }
    /** A stand-in model names no particle texture, so it shows the atlas's missing sprite. */
    default TextureAtlasSprite getParticleIcon() {
        return Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(TextureAtlas.MISSING);
    }
    /** Item models: the model for a stack, its display transforms, and what the item renderer draws. */
    default ItemOverrides getOverrides() { return ItemOverrides.EMPTY; }
    default ItemTransforms getTransforms() { return ItemTransforms.NO_TRANSFORMS; }
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poses, boolean leftHand) {
        getTransforms().getTransform(context).apply(leftHand, poses);
        return this;
    }
    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) { return List.of(this); }
    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) { return List.of(); }
}
