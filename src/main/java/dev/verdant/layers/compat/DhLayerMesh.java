/*
 * Rewrites Distant Horizons column render data to eighth-block vertical resolution, so that
 * partial terrain layers, the water above wet layers and snow resting on them keep their true
 * heights. Per-thread state links the steps. beginSamples registers a full data source, and
 * initialSlices and beginSourceAllocation size a pooled buffer from it. rememberColor caches block
 * colors and uniformTint checks biome uniformity, both only for the source registered on the
 * calling thread, and refine reads that color cache. refine cuts the visible partial blocks out of
 * each column's native slices, merges in new cap slices and grows the source when a column needs
 * more slots; packVertexY and patchShader share one vertex Y encoding so the patched shaders can
 * decode the eighths.
 */
package dev.verdant.layers.compat;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.dataObjects.render.textures.BlockTextureRegistry;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPosMutable;
import com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList.PhantomArrayListPool;
import com.seibel.distanthorizons.core.wrapperInterfaces.IWrapperFactory;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.verdant.layers.TerrainLayerBlock;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.shorts.Short2ByteOpenHashMap;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode.VISUALLY_EQUAL;
import static com.seibel.distanthorizons.core.util.FullDataPointUtil.getBlockLight;
import static com.seibel.distanthorizons.core.util.FullDataPointUtil.getBottomY;
import static com.seibel.distanthorizons.core.util.FullDataPointUtil.getHeight;
import static com.seibel.distanthorizons.core.util.FullDataPointUtil.getId;
import static com.seibel.distanthorizons.core.util.FullDataPointUtil.getSkyLight;
import static com.seibel.distanthorizons.core.util.RenderDataPointUtil.createDataPoint;
import static com.seibel.distanthorizons.core.util.RenderDataPointUtil.doesDataPointExist;
import static com.seibel.distanthorizons.core.util.RenderDataPointUtil.getYMax;
import static com.seibel.distanthorizons.core.util.RenderDataPointUtil.getYMin;
import static java.lang.Math.max;
import static java.lang.Math.min;

public final class DhLayerMesh {
	/**
	 * REFINED_SOURCES counts sources that refine rewrote. REFINED_CAPS sums their partial-layer
	 * cuts, and refine logs its activation line when it adds to this counter while it is still
	 * zero.
	 */
	public static final AtomicInteger REFINED_SOURCES = new AtomicInteger();
	public static final AtomicInteger REFINED_CAPS = new AtomicInteger();
	public static final AtomicInteger PACKED_VERTICES = new AtomicInteger();
	/**
	 * Counts shader sources rewritten by patchShader; sources that are returned unchanged are not
	 * counted.
	 */
	public static final AtomicInteger PATCHED_SHADERS = new AtomicInteger();
	/**
	 * Read once from the system property at class load; when set, initialSlices adds the bytes it
	 * saved to SOURCE_BYTES_AVOIDED.
	 */
	public static final boolean VERIFY = Boolean.getBoolean("verdantlayers.verifyDh");
	public static final ThreadLocal<Boolean> BUILDING_EIGHTHS = ThreadLocal.withInitial(() -> false);
	private static final Logger LOG = LoggerFactory.getLogger("GeostepDhMesh");
	/**
	 * Dimension identifiers already warned about, so an unsupported height logs once per dimension
	 * even when several threads refine.
	 */
	private static final Set<String> WARNED_DIMENSIONS = ConcurrentHashMap.newKeySet();
	/**
	 * Per-thread sample state for the source given to the last beginSamples; every reader first
	 * checks the source identity, so calls for another source see nothing.
	 */
	private static final ThreadLocal<ColorSamples> COLOR_SAMPLES = new ThreadLocal<>();
	/**
	 * Pool chosen by beginSourceAllocation for the calling thread; while it is unset, sourcePool
	 * falls back to the native pool.
	 */
	private static final ThreadLocal<PhantomArrayListPool> SOURCE_POOL = new ThreadLocal<>();
	/**
	 * One shared pool per power-of-two slice bucket, reused by every thread.
	 */
	private static final ConcurrentHashMap<Integer, PhantomArrayListPool> SOURCE_POOLS = new ConcurrentHashMap<>();
	public static final LongAdder SOURCE_BYTES_AVOIDED = new LongAdder();

	private DhLayerMesh() {
	}

	/**
	 * Per-source color cache and slice estimate; columns are the 64 by 64 cells of the section at
	 * its detail level, and Y spans the level height.
	 */
	private static final class ColorSamples {
		final FullDataSourceV2 full;
		final int baseX;
		final int baseZ;
		final int detail;
		final int minY;
		final int maxY;
		/**
		 * One packed entry per column: the high 32 bits hold the sampled Y offset plus one, so
		 * zero means empty, and the low 32 bits hold the opaque color.
		 */
		long[] colors;
		/**
		 * Colors for a second or later Y in a column that already holds another, keyed by the full
		 * key.
		 */
		Int2IntOpenHashMap extraColors;
		/**
		 * Slice count estimated by initialSlices; it stays zero until that runs, which makes
		 * beginSourceAllocation skip the pool.
		 */
		int expectedSlices;
		/**
		 * uniformBiome holds the mapping's single biome when all entries agree, otherwise null;
		 * biomeChecked makes that scan run once per source.
		 */
		boolean biomeChecked;
		Object uniformBiome;

		ColorSamples(FullDataSourceV2 full, IClientLevelWrapper level) {
			this.full = full;
			baseX = DhSectionPos.getMinCornerBlockX(full.getPos());
			baseZ = DhSectionPos.getMinCornerBlockZ(full.getPos());
			detail = full.getDataDetailLevel();
			minY = level.getMinHeight();
			maxY = level.getMaxHeight();
		}

		/**
		 * Packs a position as column index times 512 plus the Y offset, or -1 outside the section
		 * or the height range. For example, at detail 0, x three and z five blocks past the corner
		 * and y seventy above minY give column 197 and key 197 * 512 + 70 = 100934.
		 */
		int key(int x, int y, int z) {
			int cellX = (x - baseX) >> detail;
			int cellZ = (z - baseZ) >> detail;
			int cellY = y - minY;
			return cellX >= 0 && cellX < 64 && cellZ >= 0 && cellZ < 64 && cellY >= 0 && cellY < 512
					? ((cellX * 64 + cellZ) << 9) | cellY : -1;
		}
	}

	/**
	 * Returns the first slice allocation: the configured count capped at the longest full-data
	 * column, so short sections skip unused slots. It also estimates what refine will need by
	 * adding five slots per partial-layer cut to each column's size, and stores the larger value
	 * in expectedSlices. For example, configured 20 and a 6-point column holding two dry inherited
	 * partial points give 6 + 5 * 2 = 16.
	 */
	public static int initialSlices(FullDataSourceV2 full, int configured) {
		ColorSamples samples = COLOR_SAMPLES.get();
		// Falls back to the configured count unless samples for this exact source exist on this
		// thread and the level height fits.
		if (samples == null || samples.full != full || !supportedHeight(samples.minY, samples.maxY)) {
			return configured;
		}
		int longest = 1;
		int expected = 1;
		// Per mapping id: 0 not yet inspected, 1 not a partial layer, 2 dry partial layer, 3 wet
		// partial layer, so each block state is classified only once.
		byte[] partial = new byte[full.mapping.size()];
		for (int c = 0; c < 4096; c++) {
			LongArrayList column = full.dataPoints[c];
			if (column == null || column.isEmpty()) {
				continue;
			}
			longest = Math.max(longest, column.size());
			int cuts = 0;
			// Visually-equal columns have their dry layers cut only at the top block, as refine
			// does.
			boolean inherited = full.columnWorldCompressionMode.getByte(c) == VISUALLY_EQUAL.value;
			for (int i = 0; i < column.size(); i++) {
				long value = column.getLong(i);
				int id = getId(value);
				// Ids outside the mapping are skipped rather than used as indices.
				if (id < 0 || id >= partial.length) {
					continue;
				}
				int flag = partial[id];
				if (flag == 0) {
					flag = 1;
					if (full.mapping.getBlockStateWrapper(id).getWrappedMcObject() instanceof BlockState state
							&& state.getBlock() instanceof TerrainLayerBlock
							&& state.getValue(TerrainLayerBlock.LAYERS) < 8) {
						flag = DistantHorizonsCompat.water(state) ? 3 : 2;
					}
					partial[id] = (byte) flag;
				}
				// Inherited dry layers are cut only at their top; wet layers are cut through their full height.
				if (flag > 1) {
					cuts += inherited && flag == 2 ? 1 : getHeight(value);
				}
			}
			expected = Math.max(expected, Math.min(configured, column.size()) + 5 * cuts);
		}
		// The allocation may stay below the estimate, because refine grows the source whenever a
		// column overflows.
		int result = Math.min(configured, longest);
		samples.expectedSlices = Math.max(result, expected);
		if (VERIFY) {
			// Counts nine bytes per avoided slot in each of the 4096 columns: the long and the
			// byte that grow also allocates per slot.
			SOURCE_BYTES_AVOIDED.add((long) (configured - result) * 4096 * 9);
		}
		return result;
	}

	/**
	 * Chooses a shared pool sized for the expected slice count; does nothing when no estimate is
	 * stored for this thread or the estimate is below initial.
	 */
	public static void beginSourceAllocation(int initial) {
		ColorSamples samples = COLOR_SAMPLES.get();
		if (samples == null || samples.expectedSlices < initial) {
			return;
		}
		int expected = max(initial, samples.expectedSlices);
		// Rounds up to a power of two: expected 12 gives highestOneBit(11) << 1 = 16, expected 16
		// stays 16, and expected 17 gives 32.
		int bucket = expected <= 1 ? 1 : Integer.highestOneBit(expected - 1) << 1;
		SOURCE_POOL.set(sourcePoolForBucket(bucket));
	}

	/**
	 * Tries a plain lookup first; creation goes through computeIfAbsent, so threads that race get
	 * the same pool for a bucket.
	 */
	private static PhantomArrayListPool sourcePoolForBucket(int bucket) {
		PhantomArrayListPool pool = SOURCE_POOLS.get(bucket);
		if (pool != null) {
			return pool;
		}
		synchronized (SOURCE_POOLS) {
			return SOURCE_POOLS.computeIfAbsent(bucket,
					key -> new PhantomArrayListPool("Geostep DH vertical " + key));
		}
	}

	/**
	 * Clears this thread's pool choice, so later allocations on the thread use the native pool
	 * again.
	 */
	public static void endSourceAllocation() {
		SOURCE_POOL.remove();
	}

	/**
	 * Returns the bucket pool chosen for this thread, or the caller's native pool when none is
	 * set.
	 */
	public static PhantomArrayListPool sourcePool(PhantomArrayListPool nativePool) {
		PhantomArrayListPool pool = SOURCE_POOL.get();
		return pool == null ? nativePool : pool;
	}

	/**
	 * Registers the source whose colors and estimates this thread will track, replacing any
	 * earlier one; endSamples drops it so the thread keeps no stale source.
	 */
	public static void beginSamples(FullDataSourceV2 full, IClientLevelWrapper level) {
		COLOR_SAMPLES.set(new ColorSamples(full, level));
	}

	public static void endSamples() {
		COLOR_SAMPLES.remove();
	}

	/**
	 * True only when every biome in the registered source's mapping equals the first one and that
	 * biome equals the given one; the scan runs once per registered source.
	 */
	public static boolean uniformTint(Object full, Object biome) {
		ColorSamples samples = COLOR_SAMPLES.get();
		if (samples == null || samples.full != full) {
			return false;
		}
		if (!samples.biomeChecked) {
			samples.biomeChecked = true;
			// biomeChecked is already set, so an empty mapping is never rescanned and stays
			// non-uniform.
			if (samples.full.mapping.size() == 0) {
				return false;
			}
			IBiomeWrapper first = samples.full.mapping.getBiomeWrapper(0);
			boolean uniform = true;
			for (int i = 1; i < samples.full.mapping.size(); i++) {
				if (!first.equals(samples.full.mapping.getBiomeWrapper(i))) {
					uniform = false;
					break;
				}
			}
			if (uniform) {
				samples.uniformBiome = first;
			}
		}
		return samples.uniformBiome != null && samples.uniformBiome.equals(biome);
	}

	/**
	 * Caches an opaque color for a block of the registered source and ignores positions outside
	 * it. The first Y recorded in a column goes into the array, a different Y in that column goes
	 * into the overflow map, and the same Y overwrites the entry.
	 */
	public static void rememberColor(Object full, int x, int y, int z, int color) {
		ColorSamples samples = COLOR_SAMPLES.get();
		if (samples == null || samples.full != full) {
			return;
		}
		int key = samples.key(x, y, z);
		if (key < 0) {
			return;
		}
		if (samples.colors == null) {
			samples.colors = new long[4096];
		}
		int column = key >>> 9;
		// Adding one keeps a stored entry nonzero even for Y offset 0.
		int sampleY = (key & 0x1ff) + 1;
		long previous = samples.colors[column];
		if (previous != 0L && (int) (previous >>> 32) != sampleY) {
			if (samples.extraColors == null) {
				samples.extraColors = new Int2IntOpenHashMap(64);
			}
			samples.extraColors.put(key, color | 0xFF000000);
		} else {
			samples.colors[column] = ((long) sampleY << 32) | Integer.toUnsignedLong(color | 0xFF000000);
		}
	}

	/**
	 * Keeps Y offsets within the 9-bit key field and eighth bounds within 12 bits: 511 blocks
	 * times 8 is 4088, below 0xFFF.
	 */
	public static boolean supportedHeight(int min, int max) {
		return max > min && max - min <= 511;
	}

	/**
	 * Puts the block part in the low bits and the eighth fraction in bits 13 to 15. For example,
	 * 803 eighths gives 100 | 3 << 13 = 24676, which unpackVertexY turns back into 100.375.
	 */
	public static short packVertexY(int eighthY) {
		if (eighthY < 0 || eighthY > 0xFFF) {
			throw new IllegalArgumentException("DH eighth Y outside 12-bit render bounds: " + eighthY);
		}
		return (short) ((eighthY >>> 3) | ((eighthY & 7) << 13));
	}

	/**
	 * Masking after the shift also decodes a sign-extended short, which is what fractions 4 to 7
	 * produce.
	 */
	public static double unpackVertexY(int packedY) {
		return (packedY & 0xFFF) + ((packedY >>> 13) & 7) / 8.0;
	}

	/**
	 * Replaces bits 8 to 31 with min in bits 8 to 19 and max in bits 20 to 31, keeping all other
	 * bits; refine reads these back with getYMin and getYMax.
	 */
	public static long bounds(long data, int min, int max) {
		if (min < 0 || max > 0xFFF || max < min) {
			throw new IllegalArgumentException("Invalid DH eighth bounds " + min + ".." + max);
		}
		return (data & ~0xFFFF_FF00L) | ((long) min << 8) | ((long) max << 20);
	}

	/**
	 * Converts a native point's block bounds to eighths; a zero point stays zero, so empty slots
	 * gain no bounds.
	 */
	private static long scaled(long data) {
		if (data == 0L) {
			return 0L;
		}
		return bounds(data, getYMin(data) * 8, getYMax(data) * 8);
	}

	/**
	 * LongColumn.add later rewrites bits 8 to 31 of this point with the eighth bounds.
	 */
	private static long point(int min, int max, int color, int sky, int light, byte material) {
		return createDataPoint(max, min, color, sky, light, material);
	}

	/**
	 * Classification of one mapping id; NONE has zero layers and stands for anything that is
	 * neither snow nor a TerrainLayerBlock below eight layers.
	 */
	private static final class LayerInfo {
		static final LayerInfo NONE = new LayerInfo();
		int layers;
		boolean wet;
		boolean snow;
		byte material;
		short texture;
		IBlockStateWrapper appearance;
		IBiomeWrapper biome;
	}

	/**
	 * Scratch state for one refine call, reused across columns; the parallel arrays hold the
	 * current column's cuts, one per visible partial block, from top to bottom.
	 */
	private static final class Work {
		final FullDataSourceV2 full;
		final IClientLevelWrapper level;
		final ColumnRenderSource source;
		final LayerInfo[] infos;
		final DhBlockPosMutable position = new DhBlockPosMutable();
		final LongColumn remaining = new LongColumn();
		final LongColumn caps = new LongColumn();
		final LongColumn result = new LongColumn();
		int[] bottoms = new int[16];
		long[] values = new long[16];
		long[] snowValues = new long[16];
		LayerInfo[] layers = new LayerInfo[16];
		LayerInfo[] snows = new LayerInfo[16];
		IBlockStateWrapper water;
		short waterTexture;
		int count;

		Work(FullDataSourceV2 full, IClientLevelWrapper level, ColumnRenderSource source) {
			this.full = full;
			this.level = level;
			this.source = source;
			infos = new LayerInfo[full.mapping.size()];
		}

		/**
		 * Resolves the LayerInfo for a mapping id once and caches it. Snow keeps its own layer
		 * count and uses a full snow block for its color. Dry and wet layers take their material
		 * and appearance from DistantHorizonsCompat, and their texture from the state with
		 * WATERLOGGED cleared.
		 */
		LayerInfo info(int id) {
			if (id < 0 || id >= infos.length) {
				return LayerInfo.NONE;
			}
			LayerInfo result = infos[id];
			if (result != null) {
				return result;
			}
			IBlockStateWrapper wrapped = full.mapping.getBlockStateWrapper(id);
			if (!(wrapped.getWrappedMcObject() instanceof BlockState state)) {
				return infos[id] = LayerInfo.NONE;
			}
			boolean snow = state.is(Blocks.SNOW);
			if (!snow && (!(state.getBlock() instanceof TerrainLayerBlock)
					|| state.getValue(TerrainLayerBlock.LAYERS) == 8)) {
				return infos[id] = LayerInfo.NONE;
			}
			result = new LayerInfo();
			result.snow = snow;
			result.biome = full.mapping.getBiomeWrapper(id);
			result.layers = state.getValue(snow ? SnowLayerBlock.LAYERS : TerrainLayerBlock.LAYERS);
			result.wet = !snow && DistantHorizonsCompat.water(state);
			result.material = snow ? EDhApiBlockMaterial.SNOW.index
					: DistantHorizonsCompat.material(((TerrainLayerBlock) state.getBlock()).material).index;
			BlockState appearance = snow ? state.setValue(SnowLayerBlock.LAYERS, 8)
					: DistantHorizonsCompat.appearance(state);
			result.appearance = (IBlockStateWrapper) DhApi.Delayed.wrapperFactory
					.getBlockStateWrapper(new Object[] { appearance }, level);
			if (source.hasTextureSetIds()) {
				BlockState textureState = snow ? appearance
						: state.setValue(TerrainLayerBlock.WATERLOGGED, false);
				IBlockStateWrapper texture = (IBlockStateWrapper) DhApi.Delayed.wrapperFactory
						.getBlockStateWrapper(new Object[] { textureState }, level);
				result.texture = BlockTextureRegistry.INSTANCE.getOrRegisterBlockStateSetId(texture);
			}
			return infos[id] = result;
		}

		/**
		 * Appends one cut; all five arrays double together, so their indices stay aligned.
		 */
		void append(int bottom, long value, LayerInfo layer, long snowValue, LayerInfo snow) {
			if (count == bottoms.length) {
				int size = count * 2;
				bottoms = Arrays.copyOf(bottoms, size);
				values = Arrays.copyOf(values, size);
				snowValues = Arrays.copyOf(snowValues, size);
				layers = Arrays.copyOf(layers, size);
				snows = Arrays.copyOf(snows, size);
			}
			bottoms[count] = bottom;
			values[count] = value;
			layers[count] = layer;
			snowValues[count] = snowValue;
			snows[count] = snow;
			count++;
		}

		/**
		 * Looks up the water wrapper and its texture id at most once per refine call, and only
		 * when a wet layer needs them.
		 */
		void water() {
			if (water != null) {
				return;
			}
			water = ((IWrapperFactory) DhApi.Delayed.wrapperFactory).getWaterBlockStateWrapper(level);
			if (source.hasTextureSetIds()) {
				waterTexture = BlockTextureRegistry.INSTANCE.getOrRegisterBlockStateSetId(water);
			}
		}
	}

	/**
	 * Growable list of render points with their texture ids; add stamps the eighth bounds and
	 * drops empty or inverted ranges, which removes zero-height leftover pieces.
	 */
	private static final class LongColumn {
		long[] data = new long[16];
		short[] textures = new short[16];
		int size;

		void add(long value, short texture, int min, int max) {
			if (max <= min) {
				return;
			}
			if (size == data.length) {
				data = Arrays.copyOf(data, size * 2);
				textures = Arrays.copyOf(textures, size * 2);
			}
			data[size] = bounds(value, min, max);
			textures[size] = texture;
			size++;
		}
	}

	/**
	 * Enlarges every column to at least required slots and at least 1.5 times the old stride; old
	 * 10 with required 12 gives 15. Columns move from last to first because each new offset is at
	 * or past the old one, so a forward pass would overwrite columns not yet moved.
	 */
	private static void grow(ColumnRenderSource source, int required) {
		int old = source.maxVerticalSliceCount;
		int next = max(required, old + max(1, old / 2));
		source.renderDataContainer.size(4096 * next);
		boolean textured = source.hasTextureSetIds();
		if (textured) {
			source.textureSetPaletteIndices.size(4096 * next);
		}
		long[] data = source.renderDataContainer.elements();
		byte[] textures = source.textureSetPaletteIndices.elements();
		for (int column = 4095; column >= 0; column--) {
			System.arraycopy(data, column * old, data, column * next, old);
			Arrays.fill(data, column * next + old, (column + 1) * next, 0L);
			if (textured) {
				System.arraycopy(textures, column * old, textures, column * next, old);
				Arrays.fill(textures, column * next + old, (column + 1) * next, (byte) 0);
			}
		}
		source.maxVerticalSliceCount = next;
	}

	/**
	 * Maps a native texture set id to an index in the rebuilt palette, adding it while fewer than
	 * 256 entries exist; once the palette is full, new textures share index 0. Indices above 127
	 * are stored as negative bytes and read back as unsigned.
	 */
	private static byte paletteIndex(ColumnRenderSource source, Short2ByteOpenHashMap palette, short texture) {
		if (palette.containsKey(texture)) {
			return palette.get(texture);
		}
		byte index = source.texturePalette.size() < 256 ? (byte) source.texturePalette.size() : 0;
		if (source.texturePalette.size() < 256) {
			source.texturePalette.add(texture);
		}
		palette.put(texture, index);
		return index;
	}

	/**
	 * Rewrites the source in place in eighth-block units and returns the same object. Sources
	 * already in eighths, empty sources and dimensions over 511 blocks are returned unchanged.
	 * Each column gathers its visible partial blocks, cuts them out of the native slices, builds
	 * layer, water and snow caps, merges the two lists from top to bottom and writes the result
	 * back.
	 */
	public static ColumnRenderSource refine(FullDataSourceV2 full, IClientLevelWrapper level, ColumnRenderSource source) {
		if (source == null || source.isEmpty() || ((DhEighthSource) source).geostep$eighths()) {
			return source;
		}
		if (!supportedHeight(level.getMinHeight(), level.getMaxHeight())) {
			if (WARNED_DIMENSIONS.add(level.getDhIdentifier())) {
				LOG.warn("Experimental Geostep DH layer meshes use native geometry in {}: dimension height exceeds 511 blocks",
						level.getDhIdentifier());
			}
			return source;
		}
		Work work = new Work(full, level, source);
		int baseX = DhSectionPos.getMinCornerBlockX(full.getPos());
		int baseZ = DhSectionPos.getMinCornerBlockZ(full.getPos());
		int detail = full.getDataDetailLevel();
		int capCount = 0;
		// The palette is rebuilt because rewritten columns add entries; native indices are
		// resolved through this copy, and texture 0 keeps index 0.
		short[] nativePalette = source.texturePalette.toShortArray();
		Short2ByteOpenHashMap palette = new Short2ByteOpenHashMap();
		source.texturePalette.clear();
		source.texturePalette.add((short) 0);
		palette.put((short) 0, (byte) 0);
		for (int x = 0; x < 64; x++) {
			for (int z = 0; z < 64; z++) {
				// Read again for each column, because grow may have enlarged the stride while an
				// earlier column was written.
				int stride = source.maxVerticalSliceCount;
				int offset = (x * 64 + z) * stride;
				int nativeCount = 0;
				var nativeData = source.renderDataContainer.elements();
				// Native slices sit at the start of the column; the first missing or zero-height
				// slot ends them.
				while (nativeCount < stride) {
					long value = nativeData[offset + nativeCount];
					if (!doesDataPointExist(value) || getYMax(value) <= getYMin(value)) {
						break;
					}
					nativeCount++;
				}
				work.count = 0;
				int visibleIndex = 0;
				LongArrayList column = full.getColumnAtRelPos(x, z);
				// As in initialSlices, dry layers in visually-equal columns are cut only at their
				// top block.
				boolean inheritedFill = full.columnWorldCompressionMode.getByte(x * 64 + z)
						== VISUALLY_EQUAL.value;
				if (nativeCount > 0 && column != null) {
					for (int i = 0; i < column.size(); i++) {
						long value = column.getLong(i);
						int id = getId(value);
						LayerInfo layer = work.info(id);
						// Snow points make no cut of their own; each is attached below to the
						// layer block beneath it.
						if (layer.layers == 0 || layer.snow) {
							continue;
						}
						int bottom = getBottomY(value);
						int top = bottom + getHeight(value);
						// Walks the point's blocks from top to bottom; the native slices are also
						// walked top down, so visibleIndex only moves forward through the whole
						// column.
						for (int y = top - 1; y >= (inheritedFill && !layer.wet ? top - 1 : bottom); y--) {
							while (visibleIndex < nativeCount && getYMin(nativeData[offset + visibleIndex]) > y) {
								visibleIndex++;
							}
							if (visibleIndex >= nativeCount) {
								break;
							}
							long visible = nativeData[offset + visibleIndex];
							// The block lies in a gap between visible slices, so hidden layers
							// produce no cut.
							if (getYMax(visible) < y + 1) {
								continue;
							}
							LayerInfo snow = null;
							long snowValue = 0L;
							// Snow is attached only to the top block of a dry point, and only when
							// the point above starts exactly one block higher.
							if (!layer.wet && y == top - 1 && i > 0) {
								long above = column.getLong(i - 1);
								if (getBottomY(above) == y + 1) {
									LayerInfo candidate = work.info(getId(above));
									if (candidate.snow) {
										snow = candidate;
										snowValue = above;
									}
								}
							}
							work.append(y, value, layer, snowValue, snow);
						}
					}
				}
				// Without visible partial layers, the column only needs its slices converted to
				// eighths, its textures remapped and its tail cleared.
				if (work.count == 0) {
					for (int i = 0; i < nativeCount; i++) {
						nativeData[offset + i] = scaled(nativeData[offset + i]);
						if (source.hasTextureSetIds()) {
							short texture = nativePalette[Byte.toUnsignedInt(source.textureSetPaletteIndices.getByte(offset + i))];
							source.textureSetPaletteIndices.set(offset + i, paletteIndex(source, palette, texture));
						}
					}
					Arrays.fill(nativeData, offset + nativeCount, offset + stride, 0L);
					int columnIndex = x * 64 + z;
					// The column's void data point is converted to eighths like the slices.
					source.voidRenderDataContainer.set(columnIndex,
							scaled(source.voidRenderDataContainer.getLong(columnIndex)));
					continue;
				}
				LongColumn remaining = work.remaining;
				LongColumn caps = work.caps;
				LongColumn result = work.result;
				remaining.size = caps.size = result.size = 0;
				// Cuts are ordered top down, so cuts above a slice's top are skipped once and
				// never revisited for lower slices.
				int firstCut = 0;
				for (int i = 0; i < nativeCount; i++) {
					long value = nativeData[offset + i];
					short texture = source.hasTextureSetIds()
							? nativePalette[Byte.toUnsignedInt(source.textureSetPaletteIndices.getByte(offset + i))]
							: 0;
					// bottom and cursor bound the part of the native slice still to be emitted, in
					// eighths; cursor moves down past each cut.
					int bottom = getYMin(value) * 8;
					int cursor = getYMax(value) * 8;
					while (firstCut < work.count && work.bottoms[firstCut] * 8 >= cursor) {
						firstCut++;
					}
					for (int cut = firstCut; cut < work.count; cut++) {
						int cutBottom = work.bottoms[cut] * 8;
						// A cut removes its own block, or two blocks when snow rests on it,
						// because the snow cap is drawn down on the layer's surface.
						int cutTop = cutBottom + (work.snows[cut] == null ? 8 : 16);
						if (cutTop <= bottom) {
							break;
						}
						if (cutBottom < cursor) {
							// Keeps the piece between the cut and the cursor: a slice 512..560
							// with a plain cut at 520 keeps 528..560, continues from 520 and
							// finally emits 512..520.
							remaining.add(value, texture, max(bottom, cutTop), cursor);
							cursor = max(bottom, min(cursor, cutBottom));
						}
					}
					remaining.add(value, texture, bottom, cursor);
				}
				work.position.setX(baseX + (x << detail));
				work.position.setZ(baseZ + (z << detail));
				for (int i = 0; i < work.count; i++) {
					LayerInfo layer = work.layers[i];
					long value = work.values[i];
					int y = work.bottoms[i];
					int bottom = y * 8;
					// The layer count is in eighths, so a three-layer block at y 64 spans
					// 512..515.
					int top = bottom + layer.layers;
					int sky = getSkyLight(value);
					int light = getBlockLight(value);
					work.position.setY(y + level.getMinHeight());
					int color = sampleColor(full, level, work.position, layer);
					// A wet layer fills the rest of its block with water: 515..520 in that
					// example.
					if (layer.wet) {
						work.water();
						int waterColor = level.getBlockColor(work.position, layer.biome, full, work.water);
						caps.add(point(top, bottom + 8, waterColor, sky, light, EDhApiBlockMaterial.WATER.index),
								work.waterTexture, top, bottom + 8);
					}
					LayerInfo snow = work.snows[i];
					if (snow != null) {
						// Snow takes its color and light from its own block above but sits on the
						// layer's surface, for example 515..517 for two snow layers.
						work.position.setY(y + 1 + level.getMinHeight());
						int snowColor = level.getBlockColor(work.position, snow.biome, full, snow.appearance)
								| 0xFF000000;
						long snowValue = work.snowValues[i];
						int snowTop = top + snow.layers;
						caps.add(point(top, snowTop, snowColor, getSkyLight(snowValue), getBlockLight(snowValue),
								EDhApiBlockMaterial.SNOW.index), snow.texture, top, snowTop);
					}
					// Each cut adds its water or snow cap before the layer, which keeps the cap
					// list ordered top down.
					caps.add(point(bottom, top, color, sky, light, layer.material), layer.texture, bottom, top);
				}
				int nativeNext = 0;
				int capNext = 0;
				// Merges the two top-down lists by upper bound; on a tie the native piece goes
				// first.
				while (nativeNext < remaining.size || capNext < caps.size) {
					boolean takeNative = capNext == caps.size
							|| nativeNext < remaining.size && getYMax(remaining.data[nativeNext]) >= getYMax(caps.data[capNext]);
					LongColumn input = takeNative ? remaining : caps;
					int index = takeNative ? nativeNext++ : capNext++;
					long value = input.data[index];
					result.add(value, input.textures[index], getYMin(value), getYMax(value));
				}
				// grow moves every column, so offset and the array must be read again before this
				// column is written.
				if (result.size > stride) {
					grow(source, result.size);
					stride = source.maxVerticalSliceCount;
					offset = (x * 64 + z) * stride;
					nativeData = source.renderDataContainer.elements();
				}
				System.arraycopy(result.data, 0, nativeData, offset, result.size);
				Arrays.fill(nativeData, offset + result.size, offset + stride, 0L);
				if (source.hasTextureSetIds()) {
					for (int i = 0; i < result.size; i++) {
						source.textureSetPaletteIndices.set(offset + i, paletteIndex(source, palette, result.textures[i]));
					}
				}
				capCount += work.count;
				int columnIndex = x * 64 + z;
				source.voidRenderDataContainer.set(columnIndex,
						scaled(source.voidRenderDataContainer.getLong(columnIndex)));
			}
		}
		((DhEighthSource) source).geostep$eighths(true);
		REFINED_SOURCES.incrementAndGet();
		// getAndAdd returns zero only when no caps were counted before, so the activation line is
		// logged only then.
		if (capCount > 0 && REFINED_CAPS.getAndAdd(capCount) == 0) {
			LOG.info("DH_LAYER_MESH_ACTIVE dimension={} detail={} partialCaps={} verticalResolution=eighth-blocks",
					level.getDhIdentifier(), detail, capCount);
		}
		return source;
	}

	/**
	 * Dry layers use a color cached by rememberColor at the same block when there is one; wet
	 * layers and cache misses are computed from the layer's appearance and biome and forced
	 * opaque.
	 */
	private static int sampleColor(FullDataSourceV2 full, IClientLevelWrapper level,
							 DhBlockPosMutable position, LayerInfo layer) {
		ColorSamples samples = COLOR_SAMPLES.get();
		if (!layer.wet && samples != null && samples.full == full && samples.colors != null) {
			int cached = cachedColor(full, position.getX(), position.getY(), position.getZ());
			if (cached != 0) {
				return cached;
			}
		}
		return level.getBlockColor(position, layer.biome, full, layer.appearance) | 0xFF000000;
	}

	/**
	 * Returns the color recorded for a block, or zero when there is none; stored colors always
	 * carry full alpha, so zero never stands for a real color.
	 */
	public static int cachedColor(Object full, int x, int y, int z) {
		ColorSamples samples = COLOR_SAMPLES.get();
		if (samples == null || samples.full != full || samples.colors == null) {
			return 0;
		}
		int key = samples.key(x, y, z);
		if (key < 0) {
			return 0;
		}
		long value = samples.colors[key >>> 9];
		if ((int) (value >>> 32) == ((key & 0x1ff) + 1)) {
			return (int) value;
		}
		return samples.extraColors == null ? 0 : samples.extraColors.get(key);
	}

	/**
	 * Rewrites only the two Distant Horizons terrain vertex shaders so that positions come from a
	 * decoded vec3 whose Y unpacks the packVertexY layout. Sources that already contain the
	 * decoded name are returned unchanged, so patching the same source twice changes nothing.
	 */
	public static String patchShader(String path, String source) {
		if (source == null || !path.equals("assets/distanthorizons/shaders/terrain/gl/vert.vert")
				&& !path.equals("assets/distanthorizons/shaders/terrain/blaze/vert.vsh")) {
			return source;
		}
		if (source.contains("geostepDecodedPosition")) {
			return source;
		}
		// The blaze variant assigns the decoded position straight to vPos; the gl variant builds a
		// vec4 that keeps vPosition's fourth component.
		String result = source
				.replace("vPosition.xyz", "geostepDecodedPosition")
				.replace("vPosition.y", "geostepDecodedPosition.y")
				.replace("vPos = vPosition;", path.endsWith(".vsh")
						? "vPos = geostepDecodedPosition;"
						: "vPos = vec4(geostepDecodedPosition, float(vPosition.a));");
		// The setup line is inserted after the replacements because it reads vPosition.y itself
		// and must not be rewritten.
		String setup = """
\n    vec3 geostepDecodedPosition = vec3(float(vPosition.x), float(vPosition.y & 4095u) + float((vPosition.y >> 13u) & 7u) * 0.125, float(vPosition.z));
""";
		// The declaration goes right after main's opening brace; a shader without a main is
		// rejected with an exception.
		int main = result.indexOf("void main()");
		int brace = result.indexOf('{', main);
		if (main < 0 || brace < 0) {
			throw new IllegalStateException("Unsupported DH terrain shader: " + path);
		}
		PATCHED_SHADERS.incrementAndGet();
		return result.substring(0, brace + 1) + setup + result.substring(brace + 1);
	}
}
