/*
 * Copies single block-atlas sprites into standalone repeating, mipmapped textures for distant
 * surfaces. There is one interned material per sprite. bind, on the render thread, moves the
 * material to the tail of a 256-entry least-recently-bound set and evicts from the head. It then
 * copies the sprite's atlas region, plus Iris normal and specular maps when shaders are on, by
 * framebuffer blit. It returns a Binding that puts those textures on the program's sampler units
 * and restores the previous units on close. clear deletes all GPU objects.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

/** One atlas sprite copied into its own repeating, mipmapped texture while recently used. */
final class LodMaterial {
	/**
	 * Batch key of render type and material; atlas marks atlas-backed surfaces.
	 */
	record Surface(RenderType type, LodMaterial material, boolean atlas) {
		Surface(final RenderType type, final LodMaterial material) {
			this(type, material, false);
		}

		/** Every atlas-backed material is the same GPU texture, so atlas batches merge globally. */
		Surface grouped() {
			// Dropping the material makes every atlas-backed surface of one render type equal.
			return atlas ? new Surface(type, null, true) : this;
		}
	}

	/**
	 * computeIfAbsent on a ConcurrentHashMap creates exactly one material per sprite even with
	 * concurrent callers.
	 */
	private static final Map<TextureAtlasSprite, LodMaterial> MATERIALS = new ConcurrentHashMap<>();
	private static final AtomicInteger IDS = new AtomicInteger();
	/**
	 * Iteration order is bind order, so the head is the least recently bound. It is touched only
	 * where the render thread is asserted.
	 */
	private static final LinkedHashSet<LodMaterial> RESIDENT = new LinkedHashSet<>();
	// Weak keys so a discarded shader program does not pin its sampler map.
	private static final Map<ShaderInstance, Map<String, Integer>> SAMPLERS = new WeakHashMap<>();
	/**
	 * Created lazily in copy and reused for every blit; 0 means not yet created.
	 */
	private static int readFbo, drawFbo;

	/**
	 * source is the GL id copied from, and copied is the 50 ms tick of the last copy, with
	 * MIN_VALUE meaning never.
	 */
	private static final class Image {
		int id;
		int source;
		int w;
		int h;
		long copied = Long.MIN_VALUE;
	}

	final TextureAtlasSprite sprite;
	final int id;
	final boolean animated;
	/**
	 * Slot 0 is colour, 1 is normals and 2 is specular, as bind uses them.
	 */
	private final Image[] images = new Image[3];

	private LodMaterial(final TextureAtlasSprite sprite) {
		this.sprite = sprite;
		id = IDS.incrementAndGet();
		// limit(2) stops counting frames once a second unique frame is found.
		animated = sprite.contents().getUniqueFrames().limit(2L).count() > 1L;
	}

	static LodMaterial of(final TextureAtlasSprite sprite) {
		return MATERIALS.computeIfAbsent(sprite, LodMaterial::new);
	}

	/** The shared sprite for distant canopy surfaces. */
	static LodMaterial canopy() {
		return of(Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
				.apply(ResourceLocation.fromNamespaceAndPath("verdantlayers", "block/distant_canopy")));
	}

	/**
	 * Matches the canopy sprite by full namespace and path.
	 */
	boolean flat() {
		return sprite.contents().name().equals(ResourceLocation.fromNamespaceAndPath("verdantlayers", "block/distant_canopy"));
	}

	/** The shared sprite for distant ground surfaces. */
	static LodMaterial distant() {
		return of(Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
				.apply(ResourceLocation.fromNamespaceAndPath("verdantlayers", "block/distant_surface")));
	}

	/** True for the mod's own flat distant sprites. */
	boolean uniform() {
		// The distant_surface test compares only the path.
		return flat() || sprite.contents().name().getPath().equals("block/distant_surface");
	}

	private volatile int average = -1;

	/**
	 * Lazily computed alpha-weighted RGB in 0xRRGGBB. It never equals -1, so -1 marks "not yet
	 * known". A race only recomputes the same value.
	 */
	int average() {
		int known = average;
		if (known != -1) {
			return known;
		}
		final NativeImage image = sprite.contents().getOriginalImage();
		long r = 0L, g = 0L, b = 0L, a = 0L;
		// Sample a sparse grid so the one-time per-sprite cost stays bounded for large images.
		final int width = sprite.contents().width(), height = sprite.contents().height();
		// A 64x64 sprite gives stride 4 (16x16 samples); a 16x16 sprite samples every pixel.
		final int stride = Math.max(1, Math.max(width, height) / 16);
		for (int y = 0; y < height; y += stride) {
			for (int x = 0; x < width; x += stride) {
				final int pixel = image.getPixelRGBA(x, y);
				final int alpha = pixel >>> 24;
				// The low byte is red. Weighting by alpha keeps transparent pixels from darkening
				// the average.
				r += (pixel & 0xff) * alpha;
				g += (pixel >> 8 & 0xff) * alpha;
				b += (pixel >> 16 & 0xff) * alpha;
				a += alpha;
			}
		}
		// A sprite with no visible pixels falls back to white.
		known = a == 0L ? 0xffffff : (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
		average = known;
		return known;
	}

	/**
	 * Frees every resident texture and both framebuffers, then forgets materials and sampler maps.
	 * The next lookups build everything fresh.
	 */
	static void clear() {
		RenderSystem.assertOnRenderThread();
		RESIDENT.forEach(LodMaterial::release);
		RESIDENT.clear();
		MATERIALS.clear();
		SAMPLERS.clear();
		if (readFbo != 0) {
			GL30.glDeleteFramebuffers(readFbo);
		}
		if (drawFbo != 0) {
			GL30.glDeleteFramebuffers(drawFbo);
		}
		drawFbo = 0;
		readFbo = 0;
	}

	private void release() {
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				GL11.glDeleteTextures(images[i].id);
				images[i] = null;
			}
		}
	}

	/**
	 * Counts RGBA8 bytes with a 4/3 mip-chain factor. A 128x128 tile counts 87,381 bytes.
	 */
	static String statistics() {
		return "tileTextures=" + RESIDENT.size() + " tileMiB=" + RESIDENT.stream()
				.flatMap(m -> Arrays.stream(m.images))
				.filter(Objects::nonNull)
				.mapToLong(i -> (long) i.w * i.h * 4L * 4L / 3L)
				.sum() / 1_048_576.0D;
	}

	/**
	 * Returns 0 for a 0 source, so a missing PBR map stays unbound. A new source id replaces the
	 * texture. Static sprites copy once; animated ones re-copy at most once per 50 ms tick.
	 */
	private int image(final int index, final int source) {
		if (source == 0) {
			return 0;
		}
		Image image = images[index];
		if (image == null || image.source != source) {
			if (image != null) {
				GL11.glDeleteTextures(image.id);
			}
			image = new Image();
			image.source = source;
			image.id = GL11.glGenTextures();
			images[index] = image;
		}
		final long frame = System.nanoTime() / 50_000_000L;
		if (image.copied == Long.MIN_VALUE || (animated && image.copied != frame)) {
			copy(image);
			image.copied = frame;
		}
		return image.id;
	}

	private void copy(final Image image) {
		// Saves active unit, both framebuffer bindings, unit-0 texture and scissor state; finally
		// restores them even if a check throws.
		final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
		final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		GL13.glActiveTexture(GL13.GL_TEXTURE0);
		final int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		try {
			// A render-pass scissor must not clip the blit.
			GL11.glDisable(GL11.GL_SCISSOR_TEST);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, image.source);
			final int aw = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
			final int ah = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
			if (aw <= 0 || ah <= 0) {
				throw new IllegalStateException("Missing source texture for distant material " + sprite.contents().name());
			}
			// The sprite rectangle in atlas pixels, kept inside the atlas. A 1024-wide atlas with
			// U0 0.5 and U1 0.515625 gives sw 16 and sx 512.
			final int sw = Math.clamp(Math.round((sprite.getU1() - sprite.getU0()) * aw), 1, aw);
			final int sh = Math.clamp(Math.round((sprite.getV1() - sprite.getV0()) * ah), 1, ah);
			final int sx = Math.clamp(Math.round(sprite.getU0() * aw), 0, aw - sw);
			final int sy = Math.clamp(Math.round(sprite.getV0() * ah), 0, ah - sh);
			// Caps the longer side at 128, so 512x256 becomes 128x64 and 16x16 stays as it is.
			final float scale = Math.min(1.0F, 128.0F / Math.max(sw, sh));
			final int w = Math.max(1, Math.round(sw * scale)), h = Math.max(1, Math.round(sh * scale));
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, image.id);
			// Storage is reallocated only when the size changes, for example on an animated
			// re-copy.
			if (image.w != w || image.h != h) {
				GL11.glTexImage2D(
						GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, w, h, 0, GL11.GL_RGBA,
						GL11.GL_UNSIGNED_BYTE, 0L
				);
				image.w = w;
				image.h = h;
			}
			// Repeat wrapping lets one tile cover a large surface, which the shared atlas cannot
			// do without neighbours bleeding in.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_LINEAR);
			// The top mip level is floor(log2) of the longer side: 128 gives 7 and 16 gives 4.
			GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 31 - Integer.numberOfLeadingZeros(Math.max(w, h)));

			if (readFbo == 0) {
				readFbo = GL30.glGenFramebuffers();
			}
			if (drawFbo == 0) {
				drawFbo = GL30.glGenFramebuffers();
			}
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
			GL30.glFramebufferTexture2D(
					GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
					image.source, 0
			);
			GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
			GL30.glFramebufferTexture2D(
					GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D,
					image.id, 0
			);
			GL11.glDrawBuffer(GL30.GL_COLOR_ATTACHMENT0);
			if (GL30.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER)
					!= GL30.GL_FRAMEBUFFER_COMPLETE
					|| GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
					!= GL30.GL_FRAMEBUFFER_COMPLETE) {
				throw new IllegalStateException("Distant tile framebuffer is incomplete");
			}
			// Nearest when copied at full size, linear when downscaled.
			GL30.glBlitFramebuffer(
					sx, sy, sx + sw, sy + sh, 0, 0, w, h, GL11.GL_COLOR_BUFFER_BIT,
					w == sw && h == sh ? GL11.GL_NEAREST : GL11.GL_LINEAR
			);
			// Mipmaps are rebuilt after every copy so they match the new level 0.
			GL30.glGenerateMipmap(GL11.GL_TEXTURE_2D);
		} finally {
			GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
			GL13.glActiveTexture(active);
			if (scissor) {
				GL11.glEnable(GL11.GL_SCISSOR_TEST);
			}
		}
	}

	/**
	 * Reads the unit of each active sampler2D uniform once per program; later unit changes are not
	 * seen.
	 */
	private static Map<String, Integer> samplers(final ShaderInstance program) {
		return SAMPLERS.computeIfAbsent(program, p -> {
			final HashMap<String, Integer> result = new HashMap<>();
			try (MemoryStack stack = MemoryStack.stackPush()) {
				final IntBuffer size = stack.mallocInt(1);
				final IntBuffer type = stack.mallocInt(1);
				for (int i = 0, n = GL20.glGetProgrami(p.getId(), GL20.GL_ACTIVE_UNIFORMS); i < n; i++) {
					final String name = GL20.glGetActiveUniform(p.getId(), i, 256, size, type);
					if (type.get(0) == GL20.GL_SAMPLER_2D) {
						result.put(name, GL20.glGetUniformi(
								p.getId(), GL20.glGetUniformLocation(p.getId(), name)
						));
					}
				}
			}
			return result;
		});
	}

	Binding bind(final ShaderInstance program, final boolean shader) {
		RenderSystem.assertOnRenderThread();
		// Least recently bound materials are evicted first.
		RESIDENT.remove(this);
		RESIDENT.add(this);
		// An evicted material stays in MATERIALS. Its released slots are null, so image rebuilds
		// them on the next bind.
		while (RESIDENT.size() > 256) {
			final Iterator<LodMaterial> it = RESIDENT.iterator();
			final LodMaterial old = it.next();
			it.remove();
			old.release();
		}
		final int atlas = Minecraft.getInstance().getTextureManager()
				.getTexture(TextureAtlas.LOCATION_BLOCKS).getId();
		final LinkedHashMap<Integer, Integer> bindings = new LinkedHashMap<>();
		// Unit 0 always gets the colour tile, and so does any unit behind a known colour sampler
		// name.
		bindings.put(0, image(0, atlas));
		final Map<String, Integer> samplers = samplers(program);
		for (final String name : List.of("Sampler0", "iris_Sampler0", "gtexture", "tex", "texture")) {
			final Integer unit = samplers.get(name);
			if (unit != null) {
				bindings.put(unit, images[0].id);
			}
		}
		if (shader) {
			final int[] pbr = LodIrisBridge.pbr(atlas);
			for (final String name : List.of("normals", "specular")) {
				final Integer unit = samplers.get(name);
				// A unit already holding colour is not given a PBR map.
				if (unit != null && !bindings.containsKey(unit)) {
					// Slot 1 takes pbr[0] (normals) and slot 2 takes pbr[1] (specular); a 0
					// texture leaves the unit alone.
					final int texture = image(name.equals("normals") ? 1 : 2,
							pbr[name.equals("normals") ? 0 : 1]);
					if (texture != 0) {
						bindings.put(unit, texture);
					}
				}
			}
		}
		// The caller must close the Binding to restore the previous texture state.
		return new Binding(bindings);
	}

	/** Restores every temporarily bound unit and sampler on close. */
	static final class Binding implements AutoCloseable {
		/**
		 * Captured before the constructor switches units, so close can restore it.
		 */
		private final int active = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
		private final int[][] old;

		Binding(final Map<Integer, Integer> textures) {
			old = new int[textures.size()][3];
			int i = 0;
			for (final Map.Entry<Integer, Integer> entry : textures.entrySet()) {
				final int unit = entry.getKey();
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + unit);
				old[i++] = new int[] {
						unit,
						GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D),
						GL11.glGetInteger(GL33.GL_SAMPLER_BINDING)
				};
				// Unbinding the sampler object lets the tile's own repeat and mip filters apply.
				GL33.glBindSampler(unit, 0);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, entry.getValue());
			}
		}

		@Override
		public void close() {
			// Each unit gets back its texture and sampler, then the originally active unit is
			// reselected.
			for (final int[] state : old) {
				GL13.glActiveTexture(GL13.GL_TEXTURE0 + state[0]);
				GL11.glBindTexture(GL11.GL_TEXTURE_2D, state[1]);
				GL33.glBindSampler(state[0], state[2]);
			}
			GL13.glActiveTexture(active);
		}
	}
}
