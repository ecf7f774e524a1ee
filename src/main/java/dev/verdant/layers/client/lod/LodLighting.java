/*
 * Samples vanilla smooth or flat lighting for LOD geometry through a per-thread Sampler that holds
 * scratch buffers and a corner cache. model lights one baked quad of a real block. corner lights
 * one corner of any axis-aligned box face given as six bounds. corner caches whole faces per
 * voxel, face and quantized bounds until the view changes or finish is called.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.mixin.LodAmbientShapeAccess;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

/** Samples vanilla ambient occlusion and light in voxel coordinates. */
final class LodLighting {
	/**
	 * shade is the brightness multiplier; packed is a vanilla lightmap coordinate.
	 */
	record Light(float shade, int packed) {
	}

	/**
	 * bounds is the quantized box mask built in corner, so nearly equal boxes share an entry.
	 */
	private record Key(int x, int y, int z, Direction face, int bounds) {
	}

	private record Corners(float[] shade, int[] light) {
	}

	/**
	 * Per thread, because calculate mutates the AmbientOcclusionFace and the scratch arrays on
	 * every call.
	 */
	private static final ThreadLocal<Sampler> SAMPLERS = ThreadLocal.withInitial(Sampler::new);

	private static final class Sampler {
		VoxelView view;
		final Map<Key, Corners> cache = new HashMap<>();
		final ModelBlockRenderer.AmbientOcclusionFace ambient = new ModelBlockRenderer.AmbientOcclusionFace();
		/**
		 * Four vertices at a stride of eight ints; corner writes only the three position ints of
		 * each.
		 */
		final int[] vertices = new int[32];
		/**
		 * shape and flags are filled by geostep$shape and read by calculate.
		 */
		final float[] shape = new float[12];
		final BitSet flags = new BitSet(3);
		final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
	}

	static void finish() {
		// Invalidate the view without discarding allocations owned by a long-lived worker thread.
		final Sampler sampler = SAMPLERS.get();
		sampler.cache.clear();
		sampler.view = null;
	}

	/** Vanilla smooth or flat lighting for the four vertices of one quad. */
	static Light[] model(final VoxelView view, final BlockState state, final BlockPos pos, final BakedQuad quad) {
		final Sampler sampler = SAMPLERS.get();
		final Light[] result = new Light[4];
		// The smooth path needs AO enabled, a quad that wants AO and a block that emits no light.
		if (Minecraft.useAmbientOcclusion() && quad.hasAmbientOcclusion() && state.getLightEmission(view, pos) == 0) {
			sampler.flags.clear();
			((LodAmbientShapeAccess) Minecraft.getInstance().getBlockRenderer().getModelRenderer()).geostep$shape(
					view, state, pos, quad.getVertices(), quad.getDirection(), sampler.shape, sampler.flags
			);
			sampler.ambient.calculate(view, state, pos, quad.getDirection(), sampler.shape, sampler.flags, quad.isShade());
			for (int i = 0; i < 4; i++) {
				result[i] = new Light(sampler.ambient.brightness[i], sampler.ambient.lightmap[i]);
			}
		} else {
			// A full opaque block is dark inside, so its faces take the light in front of them.
			final int light = LevelRenderer.getLightColor(view, state, state.isSolidRender(view, pos)
					? sampler.pos.setWithOffset(pos, quad.getDirection()) : pos);
			for (int i = 0; i < 4; i++) {
				// Flat lighting gives all four vertices the same shade and light.
				result[i] = new Light(view.getShade(quad.getDirection(), quad.isShade()), light);
			}
		}
		return result;
	}

	static Light corner(
			final VoxelView view,
			final Direction face,
			final float[] bounds,
			final int corner,
			final int fallback,
			final boolean smooth
	) {
		// fallback holds block light in the low four bits and sky light above them. For example,
		// 0xE2 gives block light 2 and sky light 14.
		if (!smooth || !Minecraft.useAmbientOcclusion()) {
			return new Light(view.getShade(face, true), LightTexture.pack(fallback & 15, fallback >> 4));
		}
		final Sampler sampler = SAMPLERS.get();
		// Cache keys are voxel coordinates within one view, so a different view invalidates every
		// entry.
		if (sampler.view != view) {
			sampler.view = view;
			sampler.cache.clear();
		}
		final FaceInfo.VertexInfo info = FaceInfo.fromFacing(face).getVertexInfo(corner);
		final float vx = bounds[info.xFace], vy = bounds[info.yFace], vz = bounds[info.zFace];
		// On the max side a corner belongs to the voxel below it. A bound of 3.0 floors from
		// 2.9999 to voxel 2.
		int x = (int) Math.floor(vx - (info.xFace == FaceInfo.Constants.MAX_X ? 0.0001F : 0.0F));
		int y = (int) Math.floor(vy - (info.yFace == FaceInfo.Constants.MAX_Y ? 0.0001F : 0.0F));
		int z = (int) Math.floor(vz - (info.zFace == FaceInfo.Constants.MAX_Z ? 0.0001F : 0.0F));
		// Along the face normal, sample the block on the inner side of the face.
		if (face.getAxis() == Direction.Axis.X) {
			// An EAST face at x = 3.0 samples voxel 2, and a WEST face there samples voxel 3.
			x = (int) Math.floor(vx - (face == Direction.EAST ? 0.0001F : 0.0F));
		}
		if (face.getAxis() == Direction.Axis.Y) {
			y = (int) Math.floor(vy - (face == Direction.UP ? 0.0001F : 0.0F));
		}
		if (face.getAxis() == Direction.Axis.Z) {
			z = (int) Math.floor(vz - (face == Direction.SOUTH ? 0.0001F : 0.0F));
		}
		// unit holds the box relative to its voxel, clamped to 0..1. A min x of 2.5 in voxel 2
		// gives 0.5.
		final float[] unit = new float[6];
		int mask = 0;
		for (final Direction d : Direction.values()) {
			final int offset = switch (d.getAxis()) {
				case X -> x;
				case Y -> y;
				case Z -> z;
			};
			unit[d.ordinal()] = Math.clamp(bounds[d.ordinal()] - offset, 0.0F, 1.0F);
			// Each side is rounded to eighths (0..8, so four bits) and packed at ordinal*4, using
			// 24 bits for six sides.
			mask |= Math.round(unit[d.ordinal()] * 8.0F) << d.ordinal() * 4;
		}
		final Key key = new Key(x, y, z, face, mask);
		Corners cached = sampler.cache.get(key);
		if (cached == null) {
			// x and z are view-local and shifted by the view origin; y is already absolute.
			sampler.pos.set(view.originX + x, y, view.originZ + z);
			final BlockState state = view.getBlockState(sampler.pos);
			for (int v = 0; v < 4; v++) {
				final FaceInfo.VertexInfo vertex = FaceInfo.fromFacing(face).getVertexInfo(v);
				// Writes the face's four corners in FaceInfo order as raw float bits, so the shape
				// pass sees a quad matching the box face.
				sampler.vertices[v * 8] = Float.floatToRawIntBits(unit[vertex.xFace]);
				sampler.vertices[v * 8 + 1] = Float.floatToRawIntBits(unit[vertex.yFace]);
				sampler.vertices[v * 8 + 2] = Float.floatToRawIntBits(unit[vertex.zFace]);
			}
			sampler.flags.clear();
			((LodAmbientShapeAccess) Minecraft.getInstance().getBlockRenderer().getModelRenderer()).geostep$shape(
					view, state, sampler.pos, sampler.vertices, face, sampler.shape, sampler.flags
			);
			sampler.ambient.calculate(view, state, sampler.pos, face, sampler.shape, sampler.flags, true);
			// Clones are required because the ambient arrays are overwritten by the next
			// calculate.
			cached = new Corners(sampler.ambient.brightness.clone(), sampler.ambient.lightmap.clone());
			sampler.cache.put(key, cached);
		}
		// One calculation serves all four corners of the same face and box.
		return new Light(cached.shade[corner], cached.light[corner]);
	}
}
