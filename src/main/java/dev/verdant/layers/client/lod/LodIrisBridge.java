/*
 * Gathers the direct calls into Iris API classes behind static methods: shader-pack state, the
 * block-state id map, shadow-pass state, separate AO, per-block vertex tagging and PBR texture
 * lookup. begin and end bracket one block's vertices on a block-sensitive builder. Any other
 * builder is ignored.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.irisshaders.iris.api.v0.IrisApi;
import net.irisshaders.iris.pbr.texture.PBRTextureHolder;
import net.irisshaders.iris.pbr.texture.PBRTextureManager;
import net.irisshaders.iris.shaderpack.materialmap.WorldRenderingSettings;
import net.irisshaders.iris.shadows.ShadowRenderingState;
import net.irisshaders.iris.vertices.BlockSensitiveBufferBuilder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Keeps direct use of Iris API classes in one place. */
final class LodIrisBridge {
	static boolean shaders() {
		return IrisApi.getInstance().isShaderPackInUse();
	}

	/**
	 * Typed as Object, so callers hold the map without naming its type.
	 */
	static Object materialMap() {
		return WorldRenderingSettings.INSTANCE.getBlockStateIds();
	}

	static boolean shadow() {
		return ShadowRenderingState.areShadowsCurrentlyBeingRendered();
	}

	static boolean separateAo() {
		return shaders() && WorldRenderingSettings.INSTANCE.shouldUseSeparateAo();
	}

	/**
	 * Tags the vertices that follow with the shader id, a fluid flag, the emitted light and the
	 * position inside its 16-block section. For example, x = -3 masks to 13. Each begin should be
	 * matched by end.
	 */
	static void begin(final BufferBuilder builder, final BlockState state, final int x, final int y, final int z, final boolean fluid) {
		if (builder instanceof BlockSensitiveBufferBuilder sensitive) {
			final Object2IntMap<BlockState> ids = WorldRenderingSettings.INSTANCE.getBlockStateIds();
			// Layer blocks missing from the shader pack's map fall back to their base block's id.
			int id = ids == null ? -1 : ids.getOrDefault(state, -1);
			// A missing entry (-1) or id 0 triggers the fallback. If the layer's material has no
			// base block, the id stays as it was.
			if (id <= 0 && state.getBlock() instanceof TerrainLayerBlock layer && ids != null) {
				final Block base = VerdantLayers.BASE_BLOCKS.get(layer.material);
				if (base != null) {
					id = ids.getOrDefault(base.defaultBlockState(), -1);
				}
			}
			sensitive.beginBlock(id, (byte) (fluid ? 1 : 0), (byte) state.getLightEmission(),
					x & 15, y & 15, z & 15);
		}
	}

	/**
	 * Returns the normal and specular texture ids for an atlas, or {0, 0} when it has no PBR
	 * holder. LodMaterial treats 0 as no texture.
	 */
	static int[] pbr(final int atlas) {
		final PBRTextureHolder holder = PBRTextureManager.INSTANCE.getOrLoadHolder(atlas);
		return holder == null ? new int[] {0, 0} : new int[] {holder.normalTexture().getId(), holder.specularTexture().getId()};
	}

	static void end(final BufferBuilder builder) {
		if (builder instanceof BlockSensitiveBufferBuilder sensitive) {
			sensitive.endBlock();
		}
	}
}
