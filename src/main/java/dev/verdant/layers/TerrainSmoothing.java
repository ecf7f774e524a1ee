package dev.verdant.layers;

import dev.verdant.layers.compat.LayeredRoot;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/**
 * Terrain height capture, Gaussian smoothing and layer grading for generated chunks.
 */
public final class TerrainSmoothing {

    /** A terrain-only continuous height field in blocks. */
    @FunctionalInterface
    private interface HeightField {
        double get(int blockX, int blockZ);
    }

    /**
     * Read once at class load from the JVM system property, so setting it later has no effect.
     */
    private static final boolean VERIFY_EXACT = Boolean.getBoolean("verdantlayers.verifyExactTerrain");
    /** Counter of exact terrain targets. */
    public static final LongAdder EXACT_TARGETS = new LongAdder();

    /**
     * Snapshots each column's base surface height and noise water top.
     */
    public static void captureHeights(ChunkAccess chunk) {
        // Entries go in z-major order (index z * 16 + x), the order every per-column list here is
        // read back in.
        PackedInts.Builder packed = new PackedInts.Builder(256);
        PackedInts.Builder water = new PackedInts.Builder(256);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // getHeight gives the y of the top block, so adding one stores the first free y
                // above the ground or sea floor, in whole blocks.
                packed.add(chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) + 1);
                water.add(TerrainWater.noiseWaterTop(chunk, x, z));
            }
        }
        chunk.setData(VerdantLayers.ORIGINAL_HEIGHTS, packed.build());
        chunk.setData(VerdantLayers.ORIGINAL_WATER_HEIGHTS, water.build());
    }

    // --- Smoothing ---------------------------------------------------------

    private static final Map<Integer, double[][]> KERNELS = new ConcurrentHashMap<>();

    /**
     * Normalised Gaussian weights over a disc of the given radius, cached per radius.
     */
    private static double[][] kernel(int radius) {
        // Kernels are shared across threads, so the cache is a ConcurrentHashMap and each radius
        // is built once. The radius must be zero or more because 2 * r + 1 sizes the array; radius
        // 0 gives a single weight of one.
        return KERNELS.computeIfAbsent(radius, r -> {
            double[][] w = new double[2 * r + 1][2 * r + 1];
            // Sigma grows with the radius but never drops below one block; radius 3 gives 1.95.
            double sigma = Math.max(1.0, r * 0.65);
            double sum = 0.0;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Cells outside the disc keep weight zero and are skipped when smoothing.
                    if (dx * dx + dz * dz > r * r) continue;
                    double value = Math.exp(-(dx * dx + dz * dz) / (2.0 * sigma * sigma));
                    w[dx + r][dz + r] = value;
                    sum += value;
                }
            }
            // Dividing by the sum makes the weights total one, so a flat field smooths to its own
            // height. With radius 1 the centre gets about 0.292 and each of the four neighbours
            // about 0.177.
            for (double[] row : w) for (int i = 0; i < row.length; i++) row[i] /= sum;
            return w;
        });
    }

    /** Smoothed height at a column, in eighths of a block. */
    public static int heightInEighths(int centerX, int centerZ, int radius,
            IntBinaryOperator groundHeight) {
        return smooth(centerX, centerZ, radius, groundHeight::applyAsInt);
    }

    private static int smooth(int centerX, int centerZ, int radius, HeightField field) {
        double weighted = 0.0;
        double[][] kernel = kernel(radius);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double weight = kernel[dx + radius][dz + radius];
                if (weight == 0.0) continue;
                weighted += field.get(centerX + dx, centerZ + dz) * weight;
            }
        }
        // Converted to eighths and rounded: a weighted height of 64.3 blocks gives 514.
        return (int) Math.round(weighted * 8.0);
    }

    // --- Material classification ------------------------------------------

    /** The material name a terrain block stands for, or null if it isn't conditionable. */
    public static String material(BlockState state) {
        return TerrainMaterials.material(state);
    }

    /**
     * Bounded target elevation in 1/8-block units. Steeper local relief blends in a
     * wider kernel, and the change is compressed so it stays below the given limit.
     */
    public static int terrainTarget(int x, int z, int radius, int ground,
            IntBinaryOperator groundHeight) {
        return target(x, z, radius, ground, groundHeight::applyAsInt);
    }

    private static int target(int x, int z, int radius, int ground, HeightField groundHeight) {
        // Relief is the largest height step to any of the four horizontal neighbours.
        double local = groundHeight.get(x, z);
        double relief = 0.0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            relief = Math.max(relief, Math.abs(
                    groundHeight.get(x + direction.getStepX(), z + direction.getStepZ()) - local));
        }
        // Relief of one block or less maps to 0 and four or more maps to 1; a relief of 2.5 gives
        // 0.5.
        double regional = Math.max(0.0, Math.min(1.0, (relief - 1.0) / 3.0));
        double smallLimit = smooth(x, z, radius, groundHeight) / 8.0;
        // The wider kernel is capped at radius 6 and is only evaluated when it has weight in the
        // blend.
        double largeLimit = regional > 0.0
                ? smooth(x, z, Math.min(6, radius * 2), groundHeight) / 8.0
                : smallLimit;
        double smoothed = smallLimit + (largeLimit - smallLimit) * regional;
        // From here on smoothed is a change relative to the column, lowered by up to a quarter
        // block on rough ground (full quarter at relief 2 or more).
        smoothed -= local + Math.min(0.25, relief * 0.125);
        // Compress the change so its magnitude stays below the limit.
        int maximum = ground;
        // d * m / (m + |d|) keeps the magnitude under m for positive m: with ground 4, a change of
        // 4 becomes 2 and a change of -12 becomes -3. A ground of zero leaves the column at its
        // own height.
        smoothed = smoothed == 0.0 ? 0.0 : smoothed * maximum / (maximum + Math.abs(smoothed));
        return (int) Math.round((local + smoothed) * 8.0);
    }

    // --- Carved surface ----------------------------------------------------

    /**
     * Snapshots each column's surface height in eighths and its surface material once
     * carving is done, along with the surface profiles.
     */
    public static void captureCarvedHeights(ChunkAccess chunk) {
        PackedInts.Builder heights = new PackedInts.Builder(256);
        List<String> materials = new ArrayList<>(256);
        List<Integer> original = chunk.getData(VerdantLayers.ORIGINAL_HEIGHTS);
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                // Stored in eighths, so a three-layer cap on y 64 gives 515.
                heights.add((int) Math.round(surfaceHeight(chunk, x, z) * 8.0));
                int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                BlockState state = chunk.getBlockState(new BlockPos(
                        chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z));
                String material = material(state);
                // Non-conditionable blocks are stored as an empty string because List.copyOf
                // rejects null elements.
                materials.add(material == null ? "" : material);
            }
        }
        chunk.setData(VerdantLayers.CARVED_HEIGHTS, heights.build());
        chunk.setData(VerdantLayers.CARVED_MATERIALS, List.copyOf(materials));
        chunk.setData(VerdantLayers.SURFACE_PROFILES, SurfaceProfiles.capture(chunk));
        chunk.setData(VerdantLayers.SURFACE_INDEX, new SurfaceProfiles.Index());
    }

    /** The height in blocks of a column's top surface, counting partial layers. */
    private static double surfaceHeight(ChunkAccess chunk, int localX, int localZ) {
        int y = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
        BlockState state = chunk.getBlockState(new BlockPos(
                chunk.getPos().getMinBlockX() + localX, y, chunk.getPos().getMinBlockZ() + localZ));
        // A layer block adds its layer count in eighths; any other block counts as a full block.
        return y + (state.getBlock() instanceof TerrainLayerBlock
                ? state.getValue(TerrainLayerBlock.LAYERS) / 8.0 : 1.0);
    }

    // --- Surface selection -------------------------------------------------

    /**
     * Rebuilds the chunk's surface once, then records the graded heights and the
     * top block height and material of each column.
     */
    public static void gradeSurface(WorldGenRegion region, ChunkAccess chunk) {
        // Locking on the chunk and checking inside the lock means concurrent callers grade a chunk
        // only once.
        synchronized (chunk) {
            // Already graded.
            if (chunk.getData(VerdantLayers.GRADED_HEIGHTS).size() == 256) return;
            applySurface(region, chunk);

            // Pending caps take precedence over the placed surface height.
            List<Integer> pending = chunk.getData(VerdantLayers.PENDING_CAPS);
            PackedInts.Builder graded = new PackedInts.Builder(256);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int column = z * 16 + x;
                    // A pending cap is used only when the list holds all 256 columns and the entry
                    // isn't the Integer.MIN_VALUE marker for no cap.
                    graded.add(pending.size() == 256 && pending.get(column) != Integer.MIN_VALUE
                            ? pending.get(column) : (int) Math.round(surfaceHeight(chunk, x, z) * 8.0));
                }
            }
            chunk.setData(VerdantLayers.GRADED_HEIGHTS, graded.build());

            // Record each column's top block height and material, with layers
            // reported as their base block.
            PackedInts.Builder roadHeights = new PackedInts.Builder(256);
            List<String> roadMaterials = new ArrayList<>(256);
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // WORLD_SURFACE_WG counts any non-air block, water included, unlike the
                    // OCEAN_FLOOR_WG height used for the graded heights.
                    int surface = chunk.getHeight(
                            Heightmap.Types.WORLD_SURFACE_WG, x, z);
                    BlockState top = chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, surface, chunk.getPos().getMinBlockZ() + z));
                    if (top.getBlock() instanceof TerrainLayerBlock layer) top = VerdantLayers.BASE_BLOCKS.get(layer.material).defaultBlockState();
                    // Stored in whole blocks, unlike the graded heights, which are in eighths.
                    roadHeights.add(surface + 1);
                    roadMaterials.add(BuiltInRegistries.BLOCK.getKey(top.getBlock()).toString());
                }
            }
            chunk.setData(VerdantLayers.ROAD_HEIGHTS, roadHeights.build());
            chunk.setData(VerdantLayers.ROAD_MATERIALS, List.copyOf(roadMaterials));
        }
    }

    /** The terrain pass itself. */
    private static void applySurface(WorldGenRegion region, ChunkAccess chunk) {
        SurfaceReconstruction.apply(region, chunk);
    }

    // --- Grading work, shared with the finishing passes ---------------------

    /**
     * Kernel-weighted average height in eighths over the neighbours that share the
     * column's water top; the given height if none do.
     */
    static int submergedTarget(int x, int z, int height, int radius,
            int source, double[][] continuous, int[][] water) {
        double weighted = 0.0;
        double contribution = 0.0;
        double[][] kernel = kernel(radius);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // x and z act as array indices here, so both arrays must reach at least radius
                // cells past them on every side.
                int wx = x + dx;
                int wz = z + dz;
                double weight = kernel[dx + radius][dz + radius];
                // Only neighbours under the same water top count; dividing by their weight total
                // below renormalises the average over just those cells.
                if (weight == 0.0 || water[wx][wz] != source) continue;
                // continuous holds heights in blocks, so multiplying by eight gives eighths.
                weighted += continuous[wx][wz] * 8.0 * weight;
                contribution += weight;
            }
        }
        if (contribution == 0.0) return height;
        return (int) Math.round(weighted / contribution);
    }

    /**
     * Moves a target that sits exactly on a whole block by one eighth: up when it is
     * at the lowest allowed height, down otherwise.
     */
    static int fractionalWetTarget(int target, int sourceHeight, int limit) {
        // A value with a fractional part is returned unchanged, so the result is never a whole
        // block.
        if (Math.floorMod(target, 8) != 0) return target;
        // sourceHeight is in eighths and limit in blocks: 520 and 2 give 504, so a target of 504
        // becomes 505 and one of 512 becomes 511.
        int originalEighths = sourceHeight - limit * 8;
        return target == originalEighths ? target + 1 : target - 1;
    }

    /**
     * Grade one column: fill it up or carve it down to {@code height}, place the layer
     * cap (or its base block when deferred), and fill water up to the water top.
     */
    static void gradeColumn(ChunkAccess chunk, BlockPos surface, int height,
            String material, int water) {
        gradeColumn(chunk, surface, height, material, water, false);
    }

    static void gradeColumn(ChunkAccess chunk, BlockPos surface, int height,
            String material, int water, boolean defer) {
        // Checked before any write, so a refused column is left untouched.
        if (!TerrainSafety.canLower(chunk, surface, height)) return;

        int x = surface.getX(), z = surface.getZ();
        int lowestDirt = surface.getY();
        // A target in eighths splits into the cap's block y and a layer count from 1 to 8: 515
        // gives y 64 with 3 layers, while 512 gives a full cap at y 63.
        int root = Math.floorDiv(height - 1, 8);
        int layers = Math.floorMod(height - 1, 8) + 1;
        BlockState original = chunk.getBlockState(surface);
        boolean underwater = water != Integer.MIN_VALUE;
        // Grass, podzol and mycelium are raised on dirt; any other material is raised with copies
        // of the surface block's own state.
        BlockState fill = material.equals("grass") || material.equals("podzol") || material.equals("mycelium")
                ? Blocks.DIRT.defaultBlockState() : original;
        if (root > lowestDirt) {
            for (int y = lowestDirt; y < root; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState foundation = fill;
                // Dirt fill reaches only three blocks below the cap, and deeper fill is stone.
                // Raising from 60 to a cap at 70 puts stone at 60 to 66 and dirt at 67 to 69.
                if (fill.is(Blocks.DIRT) && y < root - 3) {
                    foundation = Blocks.STONE.defaultBlockState();
                }
                chunk.setBlockState(pos, foundation, false);
            }
        }
        if (root < lowestDirt) {
            // Lowering clears everything from above the cap up to the old surface, as water below
            // the water top and air above it.
            for (int y = root + 1; y <= lowestDirt; y++) {
                chunk.setBlockState(new BlockPos(x, y, z),
                        underwater && y < water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), false);
            }
        }
        // A full eight-layer cap is never waterlogged, nor is one at or above the water top.
        boolean waterlogged = underwater && root < water && layers < 8;
        BlockState state = VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, layers)
                .setValue(TerrainLayerBlock.WATERLOGGED, waterlogged);
        // A deferred column gets its base block for now, unless it is the waterlogged
        // column directly below the water top.
        boolean deferCap = defer && (!waterlogged || root != water - 1);
        chunk.setBlockState(new BlockPos(x, root, z), deferCap
                ? VerdantLayers.BASE_BLOCKS.get(material).defaultBlockState() : state, false);

        if (underwater) {
            // Fill water above the new surface, replacing only air or water.
            for (int y = root + 1; y < water; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockState existing = chunk.getBlockState(pos);
                if (existing.isAir() || existing.is(Blocks.WATER)) {
                    chunk.setBlockState(pos, Blocks.WATER.defaultBlockState(), false);
                }
            }
        }

        // Only a column that receives its cap gets a grass foundation.
        if (!deferCap && material.equals("grass")) {
            GrassFoundation.generate(chunk, new BlockPos(x, root, z));
        }

        // Waterlogged caps are marked so the chunk's post-processing revisits them.
        if (!deferCap && waterlogged) chunk.markPosForPostprocessing(new BlockPos(x, root, z));
    }

    // --- Coverage ----------------------------------------------------------

    /**
     * Writes the pending caps and pending surfaces outside structure terrain, then
     * finishes exposed surfaces and applies snow.
     */
    public static void finishCoverage(WorldGenRegion region, ChunkAccess chunk) {
        // Runs only when the mod is enabled, and only in the overworld.
        if (!LayerConfig.ENABLED.get() || !region.getLevel().dimension().equals(Level.OVERWORLD)) return;
        long started = System.nanoTime();
        // Holds block positions packed with BlockPos.asLong, compared against each cap position
        // below.
        HashSet<Long> protectedCaps = new HashSet<>(
                chunk.getData(VerdantLayers.STRUCTURE_TERRAIN));
        List<Integer> columns = chunk.getData(VerdantLayers.PENDING_CAPS);
        if (columns.size() == 256) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    int height = columns.get(z * 16 + x);
                    if (height == Integer.MIN_VALUE) continue;
                    BlockPos surface = new BlockPos(chunk.getPos().getMinBlockX() + x,
                            Math.floorDiv(height - 1, 8), chunk.getPos().getMinBlockZ() + z);
                    // A pending cap on structure terrain is skipped, and its block keeps its
                    // current state.
                    if (!protectedCaps.contains(surface.asLong())) finishPendingCap(chunk, surface, height);
                }
            }
        }
        // Pending surfaces are stored as (column index, height) pairs.
        List<Integer> plots = chunk.getData(VerdantLayers.PENDING_SURFACES);
        // The column index holds x in its low four bits and z above them; a trailing odd entry is
        // ignored.
        for (int i = 0; i + 1 < plots.size(); i += 2) {
            int column = plots.get(i);
            int height = plots.get(i + 1);
            BlockPos surface = new BlockPos(chunk.getPos().getMinBlockX() + (column & 15),
                    Math.floorDiv(height - 1, 8), chunk.getPos().getMinBlockZ() + (column >> 4));
            if (!protectedCaps.contains(surface.asLong())) {
                finishPendingCap(chunk, surface, height);
            }
        }
        // Removed once written so a later pass doesn't apply them again; plots still holds the
        // list read above.
        chunk.removeData(VerdantLayers.PENDING_SURFACES);
        chunk.removeData(VerdantLayers.PENDING_CAPS);
        // Pending surfaces join the protected set only after being written, so
        // finishExposedSurfaces leaves them alone. Pending caps are not added.
        for (int i = 0; i + 1 < plots.size(); i += 2) {
            int column = plots.get(i);
            int height = plots.get(i + 1);
            protectedCaps.add(new BlockPos(chunk.getPos().getMinBlockX() + (column & 15),
                    Math.floorDiv(height - 1, 8),
                    chunk.getPos().getMinBlockZ() + (column >> 4)).asLong());
        }
        TerrainCoverage.finishExposedSurfaces(chunk, protectedCaps);
        LayerSnow.apply(region, chunk);
        GenerationMetrics.FINISH.record(System.nanoTime() - started);
    }

    /**
     * Caps the block at the position to the given height in eighths.
     *
     * @return whether the block was capped
     */
    static boolean finishPendingCap(ChunkAccess chunk, BlockPos surface, int height) {
        BlockState ground = chunk.getBlockState(surface);
        int layers = Math.floorMod(height - 1, 8) + 1;
        // A block with a LayeredRoot HEIGHT property takes the layer count directly and counts as
        // capped, ahead of the material checks.
        if (ground.hasProperty(LayeredRoot.HEIGHT)) {
            chunk.setBlockState(surface, ground.setValue(LayeredRoot.HEIGHT, layers), false);
            return true;
        }
        String material = material(ground);
        // Block entities, existing layer blocks, farmland and dirt paths are left unchanged.
        if (material == null || ground.hasBlockEntity() || ground.getBlock() instanceof TerrainLayerBlock
                || material.equals("farmland") || material.equals("dirt_path")) {
            return false;
        }
        // Only a partial cap under a water source block is waterlogged.
        boolean wet = layers < 8 && chunk.getFluidState(surface.above()).is(FluidTags.WATER)
                && chunk.getFluidState(surface.above()).isSource();
        chunk.setBlockState(surface, VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, layers).setValue(TerrainLayerBlock.WATERLOGGED, wet), false);
        if (wet) chunk.markPosForPostprocessing(surface);
        if (material.equals("grass")) GrassFoundation.generate(chunk, surface);
        return true;
    }

    /**
     * Caps an exposed terrain block at seven layers, skipping structure terrain
     * when asked to.
     *
     * @return whether the block was capped
     */
    static boolean finishCoverageColumn(ChunkAccess chunk, BlockPos surface) {
        return finishCoverageColumn(chunk, surface, true);
    }

    static boolean finishCoverageColumn(ChunkAccess chunk, BlockPos surface,
            boolean respectStructureTerrain) {
        if (respectStructureTerrain && chunk.getData(VerdantLayers.STRUCTURE_TERRAIN)
                .contains(surface.asLong())) return false;
        BlockState state = chunk.getBlockState(surface);
        // An existing layer block keeps its own material.
        String material = state.getBlock() instanceof TerrainLayerBlock layer ? layer.material : material(state);
        if (material == null || material.equals("farmland") || material.equals("dirt_path")) return false;
        if (state.hasBlockEntity()) return false;
        if (!TerrainCoverage.openAbove(chunk.getBlockState(surface.above()))) return false;
        FluidState fluid = chunk.getFluidState(surface.above());
        boolean wet = fluid.is(FluidTags.WATER) && fluid.isSource();
        // With underwater coverage off, any water above refuses the column, flowing or not, while
        // wet still requires a source block.
        if (!LayerConfig.UNDERWATER.get() && fluid.is(FluidTags.WATER)) return false;
        boolean covered = state.getBlock() instanceof TerrainLayerBlock;
        // A partial layer is left as it is.
        if (covered && state.getValue(TerrainLayerBlock.LAYERS) < 8) return false;
        BlockState cap = covered ? state : VerdantLayers.LAYERS.get(material).get().defaultBlockState();
        // A full eight-layer block is cut down to seven, and a new cap also starts at seven.
        chunk.setBlockState(surface, cap.setValue(TerrainLayerBlock.LAYERS, 7)
                .setValue(TerrainLayerBlock.WATERLOGGED, wet), false);
        if (wet) chunk.markPosForPostprocessing(surface);
        if (material.equals("grass")) GrassFoundation.generate(chunk, surface);
        return true;
    }

}
