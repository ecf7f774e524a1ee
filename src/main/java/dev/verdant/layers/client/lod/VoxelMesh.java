/*
 * Turns a VoxelChunk into level-of-detail quad meshes. build samples one column per step-sized
 * cell and collapses its blocks into vertical spans measured in eighths of a block. Wherever a
 * span is exposed it emits top, bottom and side rectangles, keyed by a Paint that fixes texture
 * layer, plane, light and colour, and appendTrees adds canopy and trunk rectangles to the same
 * map. Rectangles with equal Paint are merged, optionally tiled or flattened to an average colour,
 * and written as vertices into one BufferBuilder per LodMaterial.Surface, with optional per-face
 * packets. Block shape, texture layers and tree kind are cached per BlockState in static maps that
 * clearMaterials swaps out, and the returned Built owns native buffers until it is closed.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.verdant.layers.GrassCover;
import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.compat.LayeredRoot;
import dev.verdant.layers.lod.DistantLodSettings;
import dev.verdant.layers.lod.VoxelChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FaceInfo;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.DirtPathBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.IceBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * All members are static; the only shared state is the three per-BlockState caches, filled lazily
 * through computeIfAbsent.
 */
final class VoxelMesh {
    /**
     * Result of build: the finished mesh per render surface, the ByteBufferBuilders that back
     * them, the count of emitted quads including structure quads, build time in nanoseconds, and
     * the per-surface face packets, which stay empty unless build ran with ownFaces. A surface
     * whose builder produced no mesh is absent from layers while its allocation is still listed
     * here.
     */
    record Built(VoxelChunk source, int step, Map<LodMaterial.Surface, MeshData> layers,
            List<ByteBufferBuilder> allocations, int quads, long nanos,
            Map<LodMaterial.Surface, List<LodFaceMesh.Face>> faces)
            implements AutoCloseable {
        @Override
        public void close() {
            // Meshes are closed before the allocations whose memory they were built in.
            layers.values().forEach(MeshData::close);
            allocations.forEach(ByteBufferBuilder::close);
        }
    }

    /**
     * One vertical run in a column. bottom and top are absolute heights in eighths of a block
     * (block y times 8 plus the shape offset), state is a block-state id, and light packs sky
     * light in the high nibble and block light in the low nibble, as face unpacks it.
     */
    private record Span(int state, int bottom, int top, boolean fluid, int light) {}

    /**
     * One texture layer on a face: tint is the model's tint index, negative when untinted, and
     * overlay marks every layer after the base quad.
     */
    private record Skin(LodMaterial material, int tint, boolean overlay) {}

    /**
     * Grouping key for rectangles; as a record it compares by value, so every Rect with identical
     * state, direction, plane, fluid flag, light, colour and skin lands in the same list and can
     * be merged. plane is in eighths of a block for up and down faces and in whole blocks for side
     * faces.
     */
    private record Paint(
            int state,
            Direction direction,
            int plane,
            boolean fluid,
            int light,
            int color,
            Skin skin) {}

    /**
     * Rectangle on a Paint's plane. For up and down faces a is x and b is z, both in blocks; for
     * side faces a runs along the face in blocks (z for east and west, x for north and south) and
     * b is height in eighths. a1 and b1 are mutable so merge can grow a rectangle in place.
     */
    private static final class Rect {
        final Paint paint;
        int a0;
        int a1;
        int b0;
        int b1;

        Rect(Paint paint, int a0, int a1, int b0, int b1) {
            this.paint = paint;
            this.a0 = a0;
            this.a1 = a1;
            this.b0 = b0;
            this.b1 = b1;
        }
    }

    /** Tree classification: kind 0 = not a tree, 1 = trunk, 2 = leaves. */
    private record Tree(int kind, BlockState material) {}

    /**
     * volatile so the replacement maps assigned by clearMaterials are seen by other threads.
     */
    private static volatile Map<BlockState, Tree> TREE_TYPES = new ConcurrentHashMap<>();

    /**
     * Classifies a state once and caches it. Leaves are tested before logs, and both map to their
     * block's default state so every orientation or variant shares one material; non-tree states
     * keep themselves as material.
     */
    private static Tree tree(BlockState state) {
        return TREE_TYPES.computeIfAbsent(state, value -> {
            if (value.is(BlockTags.LEAVES)
                    || value.getBlock() instanceof LeavesBlock) {
                return new Tree(2, value.getBlock().defaultBlockState());
            }
            if (value.is(BlockTags.LOGS)) {
                return new Tree(1, value.getBlock().defaultBlockState());
            }
            // The dynamictrees bridge is consulted only when that mod is loaded, and the trunk
            // material then comes from the bridge rather than from the default state.
            if (ModList.get().isLoaded("dynamictrees") && LodTreeBridge.trunk(value)) {
                return new Tree(1, LodTreeBridge.material(value));
            }
            return new Tree(0, value);
        });
    }
    /** Vertical bounds of a block in eighths of a block. */
    private record Shape(int bottom, int top) {}
    /**
     * Shape and skin caches keyed by state; clearMaterials replaces them rather than clearing
     * them.
     */
    private static volatile Map<BlockState, Shape> SHAPES = new ConcurrentHashMap<>();
    private static volatile Map<BlockState, List<Skin>[]> SKINS = new ConcurrentHashMap<>();

    /**
     * Swaps in fresh maps, so a computeIfAbsent already running finishes on the map it started
     * with, then clears LodMaterial's cache as well.
     */
    static void clearMaterials() {
        SHAPES = new ConcurrentHashMap<>();
        SKINS = new ConcurrentHashMap<>();
        TREE_TYPES = new ConcurrentHashMap<>();
        LodMaterial.clear();
    }

    /** Returns the occupied vertical bounds of a state in eighths of a block. */
    private static Shape shape(BlockState state) {
        // Checks run in order and the first match wins: layered-root heights, separately drawn
        // models, plants and trees, terrain and snow layers, non-model render shapes, full solid
        // cubes, slabs, then a few partial blocks counted as full cells. Layer counts are used
        // directly as eighths, so three snow layers give Shape(0, 3), and a top slab gives
        // Shape(4, 8).
        return SHAPES.computeIfAbsent(state, value -> {
            if (value.hasProperty(LayeredRoot.HEIGHT)) {
                return new Shape(0, value.getValue(LayeredRoot.HEIGHT));
            }
            if (LodBlocks.model(value)) {
                return new Shape(0, 0);
            }
            Block block = value.getBlock();
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            if (value.isAir() || value.is(BlockTags.LEAVES) || value.is(BlockTags.LOGS)
                    || block instanceof BushBlock || block instanceof BambooStalkBlock
                    || block instanceof CactusBlock || block instanceof SugarCaneBlock
                    || block instanceof GrowingPlantBlock || block instanceof VineBlock
                    || id.getNamespace().equals("dynamictrees")
                    || id.getNamespace().equals("dynamictreesplus")) {
                // Air, plants and trees contribute no terrain volume.
                return new Shape(0, 0);
            }
            if (block instanceof TerrainLayerBlock) {
                return new Shape(0, value.getValue(TerrainLayerBlock.LAYERS));
            }
            if (block instanceof SnowLayerBlock) {
                return new Shape(0, value.getValue(BlockStateProperties.LAYERS));
            }
            // Anything not rendered as a block model, such as invisible or entity-rendered states,
            // has no volume from here on.
            if (value.getRenderShape() != RenderShape.MODEL) {
                return new Shape(0, 0);
            }
            // Solidity is tested against an empty world at the origin, so the answer depends only
            // on the state and can be cached.
            if (value.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                return new Shape(0, 8);
            }
            if (block instanceof SlabBlock) {
                return switch (value.getValue(BlockStateProperties.SLAB_TYPE)) {
                    case TOP -> new Shape(4, 8);
                    case BOTTOM -> new Shape(0, 4);
                    case DOUBLE -> new Shape(0, 8);
                };
            }
            // Stairs, paths, farmland, half-transparent blocks and ice count as full cells even
            // though stairs, for one, are not a full cube.
            if (block instanceof StairBlock || block instanceof DirtPathBlock
                    || block instanceof FarmBlock || block instanceof HalfTransparentBlock
                    || block instanceof IceBlock) {
                return new Shape(0, 8);
            }
            // Any other model block that is not solid contributes nothing.
            return new Shape(0, 0);
        });
    }

    /**
     * Top of the occupied volume in eighths: 8 for a full block and 0 for every zero-height shape.
     */
    static int terrainTop(BlockState state) {
        return shape(state).top;
    }

    /** True when the state has no terrain volume. */
    static boolean omitted(BlockState state) {
        Shape shape = shape(state);
        return shape.top == shape.bottom;
    }

    /** Material layers per direction, sampled from the block model. */
    private static List<Skin>[] skins(BlockState state, boolean fluid) {
        // The result is an array indexed by Direction ordinal; each entry is a list whose first
        // element is the base layer and whose later elements are overlays. The cache key is the
        // state, so the fluid flag passed on the first call for a state decides the stored result.
        return SKINS.computeIfAbsent(state, value -> {
            @SuppressWarnings("unchecked")
            List<Skin>[] result = new List[6];
            Minecraft minecraft = Minecraft.getInstance();
            if (tree(value).kind == 2) {
                // All leaves share the canopy material.
                Arrays.fill(result, List.of(new Skin(LodMaterial.canopy(), 0, false)));
                return result;
            }
            // Fluids use their still texture on every side with an opaque white tint.
            if (fluid) {
                IClientFluidTypeExtensions type = IClientFluidTypeExtensions.of(value.getFluidState());
                TextureAtlasSprite sprite = minecraft.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                        .apply(type.getStillTexture());
                Arrays.fill(result, List.of(new Skin(LodMaterial.of(sprite), 0xFFFFFFFF, false)));
                return result;
            }
            // Models are queried without world context; the random source is reset to seed 0
            // before each query so every direction and the fallback query draw the same random
            // sequence.
            BakedModel model = minecraft.getBlockRenderer().getBlockModel(value);
            RandomSource random = RandomSource.create(0);
            for (Direction direction : Direction.values()) {
                random.setSeed(0);
                List<BakedQuad> quads = model.getQuads(value, direction, random, ModelData.EMPTY, null);
                if (quads.isEmpty()) {
                    // Fall back to unculled quads facing this direction.
                    random.setSeed(0);
                    quads = model.getQuads(value, null, random, ModelData.EMPTY, null).stream()
                            .filter(quad -> quad.getDirection() == direction).toList();
                }
                // With no quads at all for a side, the particle icon stands in, untinted.
                if (quads.isEmpty()) {
                    result[direction.ordinal()] = List.of(new Skin(
                            LodMaterial.of(model.getParticleIcon(ModelData.EMPTY)), 0xFFFFFFFF, false));
                    continue;
                }
                // Only quads with the same vertex positions as the first one become layers, so
                // overlays drawn over the same face, such as a grass side overlay, are kept while
                // quads elsewhere on that side are dropped.
                ArrayList<Skin> layers = new ArrayList<>();
                BakedQuad first = quads.getFirst();
                for (BakedQuad quad : quads) {
                    if (quad != first && !sameGeometry(first, quad)) {
                        continue;
                    }
                    int tint = quad.getTintIndex();
                    layers.add(new Skin(LodMaterial.of(quad.getSprite()),
                            tree(value).kind == 2 && tint < 0 ? 0 : tint, quad != first));
                }
                // Immutable copy, since the cached array is shared by every later lookup.
                result[direction.ordinal()] = List.copyOf(layers);
            }
            return result;
        });
    }

    /** True when both quads have the same vertex positions. */
    private static boolean sameGeometry(BakedQuad quad, BakedQuad base) {
        int[] left = quad.getVertices();
        int[] right = base.getVertices();
        int leftStride = left.length / 4;
        int rightStride = right.length / 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int component = 0; component < 3; component++) {
                if (left[vertex * leftStride + component] != right[vertex * rightStride + component]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Convenience overloads; each fills one more default: trees from DistantLodSettings, tree step
     * 2, exterior boundary on, atlas off, regular-block window off, distant off and own faces off.
     */
    static Built build(VoxelChunk chunk, int step) {
        return build(chunk, step, DistantLodSettings.trees());
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees) {
        return build(chunk, step, includeTrees, 2, true);
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees,
            int treeStep, boolean exteriorBoundary) {
        return build(chunk, step, includeTrees, treeStep, exteriorBoundary, false);
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees,
            int treeStep, boolean exteriorBoundary, boolean atlas) {
        return build(chunk, step, includeTrees, treeStep, exteriorBoundary, atlas, false);
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees,
            int treeStep, boolean exteriorBoundary, boolean atlas, boolean emitRegularBlocks) {
        return build(chunk, step, includeTrees, treeStep, exteriorBoundary, atlas, emitRegularBlocks, false);
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees,
            int treeStep, boolean exteriorBoundary, boolean atlas, boolean emitRegularBlocks,
            boolean distant) {
        return build(chunk, step, includeTrees, treeStep, exteriorBoundary, atlas,
                emitRegularBlocks, distant, false);
    }

    static Built build(VoxelChunk chunk, int step, boolean includeTrees,
            int treeStep, boolean exteriorBoundary, boolean atlas, boolean emitRegularBlocks,
            boolean distant, boolean ownFaces) {
        // step must be a power of two from 1 to 16 so that 16 / step sample columns tile the chunk
        // exactly; step 4 gives 4 columns per axis, while 3 fails because 3 & 2 is not 0.
        if (step < 1 || step > 16 || (step & (step - 1)) != 0) {
            throw new IllegalArgumentException("Invalid detail step");
        }
        long started = System.nanoTime();
        // VoxelView wraps the chunk for light, tint and solidity queries at world positions offset
        // by its originX and originZ.
        VoxelView lighting = new VoxelView(chunk, 1);
        int samples = 16 / step;
        LodSurfaceWindow surface = emitRegularBlocks ? new LodSurfaceWindow(chunk) : null;
        // Columns carry a one-column ring on every side (array index = coordinate + 1) holding
        // neighbours sampled at -1 and 16, just outside the chunk, so side faces on the chunk edge
        // can be culled against them.
        List<Span>[][] columns = new List[samples + 2][samples + 2];
        // The exterior flood fill runs only at full detail; at coarser steps the set stays null
        // and each read of it is guarded by a step > 1 test first.
        BitSet interior = step == 1 ? exterior(chunk, lighting, surface) : null;
        BlockPos.MutableBlockPos samplePos = new BlockPos.MutableBlockPos();

        for (int z = -1; z <= samples; z++) {
            for (int x = -1; x <= samples; x++) {
                // Each sample sits at the centre of its step cell, so step 4 and x = 2 read column
                // 10; ring columns read -1 or 16.
                int sourceX = x < 0 ? -1 : x == samples ? 16 : x * step + step / 2;
                int sourceZ = z < 0 ? -1 : z == samples ? 16 : z * step + step / 2;
                List<Span> spans = new ArrayList<>();
                // With a surface window the scan starts at the window's floor for this column and
                // stops at its maxY; otherwise it covers the whole chunk height.
                int surfaceY = surface == null ? chunk.minY() : surface.floor(sourceX, sourceZ, step);
                int chunkTop = surface == null ? chunk.minY() + chunk.height() : surface.maxY();
                for (int y = surfaceY; y < chunkTop; y++) {
                    int state = chunk.state(sourceX, y, sourceZ);
                    // Id 0 is treated as empty.
                    if (state == 0) {
                        continue;
                    }
                    BlockState actual = Block.stateById(state);
                    // Blocks drawn as separate models fill their whole cell only in distant meshes.
                    boolean model = LodBlocks.model(chunk, sourceX, y, sourceZ, actual);
                    Shape shape = model ? distant ? new Shape(0, 8) : new Shape(0, 0) : shape(actual);
                    if (shape.top > shape.bottom) {
                        samplePos.set(lighting.originX + sourceX, y, lighting.originZ + sourceZ);
                        // Covered grass is meshed as dirt.
                        int material = GrassCover.covered(lighting, samplePos, actual)
                                ? Block.getId(Blocks.DIRT.defaultBlockState()) : state;
                        // Light is the brightness of the cell above; at coarse steps the sky
                        // nibble is forced to 15 with 0xF0, so only block light still comes from
                        // the sample.
                        addSpan(spans, new Span(material, y * 8 + shape.bottom,
                                y * 8 + shape.top, false,
                                step > 1 ? chunk.brightness(sourceX, y + 1, sourceZ) | 0xF0
                                        : chunk.brightness(sourceX, y + 1, sourceZ)));
                    }
                    FluidState fluid = actual.getFluidState();
                    // Fluid is added only where the solid part leaves room in the cell. A source
                    // fills to the top; flowing fluid rounds its height to eighths but stays at
                    // least one eighth above the solid part, so height 0.44 above a bottom slab
                    // gives max(5, round(3.52)) = 5.
                    if (!fluid.isEmpty() && shape.top < 8) {
                        int top = fluid.isSource() ? 8 : Math.max(shape.top + 1,
                                Math.round(fluid.getOwnHeight() * 8F));
                        addSpan(spans, new Span(Block.getId(fluid.createLegacyBlock()),
                                y * 8 + shape.top, y * 8 + top, true,
                                chunk.brightness(sourceX, y + 1, sourceZ)));
                    }
                }
                columns[z + 1][x + 1] = spans;
            }
        }

        // Insertion order keeps the emitted quads in the same order from build to build.
        LinkedHashMap<Paint, List<Rect>> planes = new LinkedHashMap<>();
        BlockPos.MutableBlockPos faceLocal = new BlockPos.MutableBlockPos();
        // Only interior samples emit faces; ring columns serve just as neighbours.
        for (int z = 0; z < samples; z++) {
            for (int x = 0; x < samples; x++) {
                List<Span> spans = columns[z + 1][x + 1];
                int sourceX = x * step + step / 2;
                int sourceZ = z * step + step / 2;
                for (int index = 0; index < spans.size(); index++) {
                    Span span = spans.get(index);
                    // At full detail a roof is drawn only when the cell above it is reachable from outside.
                    int lodCellY = Math.clamp(Math.floorDiv(span.top, 8), chunk.minY(),
                            chunk.minY() + chunk.height() - 1);
                    // lodCellY is the cell the top face looks into: a full block at y has top 8y +
                    // 8 and checks cell y + 1, while a bottom slab's top 8y + 4 checks its own
                    // cell; the clamp keeps the lookup inside the chunk.
                    boolean roofExposed = step > 1
                            || interior.get(chunk.index(sourceX, lodCellY, sourceZ));
                    // A top face is drawn on the highest span, below a gap, or on a solid span
                    // under fluid, since fluid does not hide what lies beneath it.
                    if ((index == spans.size() - 1 || spans.get(index + 1).bottom > span.top
                            || !span.fluid && spans.get(index + 1).fluid)
                            && roofExposed) {
                        face(planes, lighting, faceLocal, span, Direction.UP, span.top,
                                x * step, (x + 1) * step, z * step, (z + 1) * step, sourceX, sourceZ);
                    }
                    // Floors are drawn above a gap, or above the floor of the surface window.
                    if (((index > 0 && spans.get(index - 1).top < span.bottom)
                            || (surface != null && index == 0
                            && span.bottom > surface.floor(sourceX, sourceZ, step) * 8))
                            && !span.fluid
                            && (step > 1 || interior.get(chunk.index(sourceX, Math.clamp(
                            Math.floorDiv(span.bottom - 1, 8), chunk.minY(),
                            chunk.minY() + chunk.height() - 1), sourceZ)))) {
                        // Fluid spans get no bottom face here, and at full detail the cell just
                        // below the span, floorDiv(bottom - 1, 8), must be reachable from outside.
                        face(planes, lighting, faceLocal, span, Direction.DOWN, span.bottom,
                                x * step, (x + 1) * step, z * step, (z + 1) * step, sourceX, sourceZ);
                    }
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        // On the chunk border with exteriorBoundary set, solid spans emit their
                        // whole side without consulting the ring column.
                        if (exteriorBoundary && !span.fluid && (x == 0 && direction == Direction.WEST
                                || x == samples - 1 && direction == Direction.EAST
                                || z == 0 && direction == Direction.NORTH
                                || z == samples - 1 && direction == Direction.SOUTH)) {
                            side(planes, lighting, faceLocal, chunk, interior, span, direction, x, z,
                                    step, span.bottom, span.top, sourceX, sourceZ);
                            continue;
                        }
                        // Sweeps the neighbour's spans bottom-up while cursor marks how far this
                        // side is already covered, emitting each uncovered gap. With this span at
                        // 0..16 and neighbours at 0..4 and 10..20, the cursor reaches 4, the gap
                        // 4..10 is emitted, and the cursor jumps to 20, ending the sweep.
                        List<Span> neighbors = columns[z + 1 + direction.getStepZ()][x + 1 + direction.getStepX()];
                        int cursor = span.bottom;
                        for (Span neighbor : neighbors) {
                            // A fluid neighbour does not hide a solid side, and neighbours wholly
                            // below the cursor are passed over.
                            if (neighbor.fluid && !span.fluid || neighbor.top <= cursor) {
                                continue;
                            }
                            if (neighbor.bottom >= span.top) {
                                break;
                            }
                            if (neighbor.bottom > cursor) {
                                side(planes, lighting, faceLocal, chunk, interior, span, direction, x, z,
                                        step, cursor, Math.min(neighbor.bottom, span.top), sourceX, sourceZ);
                            }
                            cursor = Math.max(cursor, neighbor.top);
                            if (cursor >= span.top) {
                                break;
                            }
                        }
                        // Whatever is left above the last covering neighbour is exposed.
                        if (cursor < span.top) {
                            side(planes, lighting, faceLocal, chunk, interior, span, direction, x, z,
                                    step, cursor, span.top, sourceX, sourceZ);
                        }
                    }
                }
            }
        }

        if (includeTrees) {
            // Tree faces share the planes map, so they are merged and emitted just like terrain.
            appendTrees(chunk, lighting, planes, faceLocal, treeStep, surface);
        }
        LinkedHashMap<LodMaterial.Surface, ByteBufferBuilder> allocations = new LinkedHashMap<>();
        LinkedHashMap<LodMaterial.Surface, BufferBuilder> builders = new LinkedHashMap<>();
        LinkedHashMap<LodMaterial.Surface, MeshData> layers = new LinkedHashMap<>();
        LinkedHashMap<LodMaterial.Surface, List<LodFaceMesh.Face>> packets = new LinkedHashMap<>();
        // When iris is loaded, each quad is wrapped in LodIrisBridge begin and end calls.
        boolean iris = ModList.get().isLoaded("iris");
        int faces = 0;
        // Stays false until the result exists, so the finally block knows to release partial
        // buffers.
        boolean complete = false;
        try {
            // One ByteBufferBuilder with 16384 initial bytes per surface, created on first use and
            // recorded in allocations so it is closed with the result or on failure; LodStructures
            // receives the same function.
            Function<LodMaterial.Surface, BufferBuilder> bufferFor = key -> builders.computeIfAbsent(key, render -> {
                ByteBufferBuilder allocation = new ByteBufferBuilder(16384);
                allocations.put(render, allocation);
                return new BufferBuilder(allocation, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
            });
            for (List<Rect> planeRects : planes.values()) {
                for (Rect original : merge(planeRects)) {
                    // ownFaces keeps each merged rectangle whole, while otherwise tiles may cut it
                    // into per-block pieces; distant builds first flatten it with simplify.
                    for (Rect rect : ownFaces ? List.of(distant ? simplify(original) : original)
                            : tiles(distant ? simplify(original) : original, atlas)) {
                        Paint paint = rect.paint;
                        BlockState state = Block.stateById(paint.state);
                        // Overlay layers are dropped from distant meshes, since simplify leaves
                        // them untouched.
                        if (distant && paint.skin.overlay) {
                            continue;
                        }
                        RenderType natural = ItemBlockRenderTypes.getChunkRenderType(state);
                        // Flat materials go to solid; fluids and states whose natural layer is
                        // translucent go to translucent; overlays go to cutout with mipmaps;
                        // everything else goes to solid.
                        RenderType render = paint.skin.material.flat()
                                ? RenderType.solid()
                                : paint.fluid || natural == RenderType.translucent()
                                ? RenderType.translucent()
                                : paint.skin.overlay ? RenderType.cutoutMipped() : RenderType.solid();
                        LodMaterial.Surface key = new LodMaterial.Surface(render, paint.skin.material,
                                atlas);
                        BufferBuilder builder = bufferFor.apply(key);
                        // Block cell that owns the face.
                        int orientX = paint.direction.getAxis() == Direction.Axis.X ? paint.plane
                                - (paint.direction == Direction.EAST ? 1 : 0) : rect.a0;
                        // An up face at plane 16 belongs to cell 1, a down face at plane 8 to cell
                        // 1, and an east face at plane 5 to cell 4.
                        int orientY = paint.direction == Direction.UP ? Math.floorDiv(paint.plane - 1, 8)
                                : paint.direction == Direction.DOWN ? Math.floorDiv(paint.plane, 8)
                                : Math.floorDiv(rect.b0, 8);
                        int orientZ = paint.direction.getAxis() == Direction.Axis.X ? rect.a0
                                : paint.direction.getAxis() == Direction.Axis.Z
                                ? paint.plane - (paint.direction == Direction.SOUTH ? 1 : 0) : rect.b0;
                        // Flat materials are tagged as white wool rather than as their own state.
                        if (iris) {
                            // Tag the quad with its block state and cell for shader packs.
                            LodIrisBridge.begin(builder, paint.skin.material.flat()
                                            ? Blocks.WHITE_WOOL.defaultBlockState()
                                            : state,
                                    orientX, orientY, orientZ, paint.fluid);
                        }
                        // With ownFaces the packet records the whole rectangle, while the buffer
                        // gets a single sub-face when the atlas material is not uniform: one block
                        // wide, and either one block deep for up and down faces or up to the next
                        // block boundary for side faces.
                        if (ownFaces) {
                            packets.computeIfAbsent(key, ignored -> new ArrayList<>())
                                    .add(packet(rect, chunk.minY(), lighting, step == 1, atlas));
                            Rect subFace = atlas && !paint.skin.material.uniform()
                                    ? new Rect(paint, rect.a0, rect.a0 + 1, rect.b0,
                                    paint.direction.getAxis() == Direction.Axis.Y ? rect.b0 + 1
                                            : Math.min(rect.b1, (Math.floorDiv(rect.b0, 8) + 1) * 8))
                                    : rect;
                            emit(builder, subFace, chunk.minY(), lighting, step == 1, atlas);
                        } else {
                            emit(builder, rect, chunk.minY(), lighting, step == 1, atlas);
                        }
                        if (iris) {
                            LodIrisBridge.end(builder);
                        }
                        faces++;
                    }
                }
            }
            // Structures are added only to non-distant meshes, and the quads they add are counted
            // too.
            if (!distant) {
                faces += LodStructures.append(chunk, lighting, atlas, bufferFor, surface);
            }
            for (Map.Entry<LodMaterial.Surface, BufferBuilder> entry : builders.entrySet()) {
                // An empty builder yields no MeshData, so that surface is left out of layers; its
                // allocation is still handed to Built for closing.
                MeshData data = entry.getValue().build();
                if (data != null) {
                    layers.put(entry.getKey(), data);
                }
            }
            complete = true;
            return new Built(chunk, step, layers, List.copyOf(allocations.values()), faces,
                    System.nanoTime() - started, packets);
        } finally {
            // LodLighting.finish runs after every build, successful or not; on failure the meshes
            // and allocations made so far are closed here because no Built will own them.
            LodLighting.finish();
            if (!complete) {
                layers.values().forEach(MeshData::close);
                allocations.values().forEach(ByteBufferBuilder::close);
            }
        }
    }

    /** Replaces a textured face by its average colour on the distant material. */
    private static Rect simplify(Rect rect) {
        // Flat and overlay faces are returned unchanged.
        Paint paint = rect.paint;
        if (paint.skin.material.flat() || paint.skin.overlay) {
            return rect;
        }
        int material = paint.skin.material.average();
        int color = paint.color;
        // Each colour channel is scaled by the material's average, so a green channel of 0x80 over
        // an average of 0x40 becomes 128 * 64 / 255 = 32; alpha stays as in the paint colour, and
        // the tint index carries over while overlay is cleared.
        color = color & 0xFF000000
                | ((color >> 16 & 0xFF) * (material >> 16 & 0xFF) / 255) << 16
                | ((color >> 8 & 0xFF) * (material >> 8 & 0xFF) / 255) << 8
                | (color & 0xFF) * (material & 0xFF) / 255;
        Paint average = new Paint(paint.state, paint.direction, paint.plane, paint.fluid,
                paint.light, color, new Skin(LodMaterial.distant(), paint.skin.tint, false));
        return new Rect(average, rect.a0, rect.a1, rect.b0, rect.b1);
    }

    /**
     * Builds canopy and trunk spans for the chunk and a two-block margin, then emits their faces
     * into planes. Leaves are binned into a step-sized grid with a one-cell ring, one layer per
     * block height; trunks stay at one block per column inside the chunk.
     */
    private static void appendTrees(VoxelChunk chunk, VoxelView lighting,
            Map<Paint, List<Rect>> planes, BlockPos.MutableBlockPos pos, int step,
            LodSurfaceWindow surface) {
        // Heights follow the surface window when present, else the full chunk.
        int minY = surface == null ? chunk.minY() : surface.minY();
        int height = (surface == null ? chunk.minY() + chunk.height() : surface.maxY()) - minY;
        int samples = 16 / step;
        int width = samples + 2;
        int areaCount = width * width;
        int[] canopy = new int[height * areaCount];
        byte[] canopyLight = new byte[canopy.length];
        @SuppressWarnings("unchecked")
        List<Span>[] trunks = new List[256];

        // Scans x and z from -2 to 17, the chunk plus its two-block margin, skipping cells below
        // the window floor.
        for (int y = minY; y < minY + height; y++) {
            for (int z = -2; z < 18; z++) {
                for (int x = -2; x < 18; x++) {
                    if (surface != null && y < surface.floor(x, z, 1)) {
                        continue;
                    }
                    int raw = chunk.state(x, y, z);
                    if (raw == 0) {
                        continue;
                    }
                    BlockState state = Block.stateById(raw);
                    Tree tree = tree(state);
                    // Log-tagged states are skipped, so trunk spans come only from non-log states
                    // classified as trunks.
                    if (tree.kind == 0 || state.is(BlockTags.LOGS)) {
                        continue;
                    }
                    int materialId = Block.getId(tree.material);
                    if (tree.kind == 2) {
                        // Leaf cells are binned with floorDiv so negative margin coordinates fall
                        // into the ring: with step 2, x = -2 lands in grid column 0 and x = 17 in
                        // column 9, the last of width 10.
                        int index = (y - minY) * areaCount + (Math.floorDiv(z, step) + 1) * width
                                + Math.floorDiv(x, step) + 1;
                        // The first leaf material found in a cell is kept, with 0 meaning empty;
                        // the light is the highest brightness above any leaf binned there.
                        if (canopy[index] == 0) {
                            canopy[index] = materialId;
                        }
                        canopyLight[index] = (byte) Math.max(canopyLight[index] & 0xFF,
                                chunk.brightness(x, y + 1, z));
                    } else if (x >= 0 && x < 16 && z >= 0 && z < 16) {
                        int column = z * 16 + x;
                        if (trunks[column] == null) {
                            trunks[column] = new ArrayList<>();
                        }
                        // A trunk standing on a partial terrain layer or layered root starts at
                        // the top of that layer, so a support with 3 layers at y - 1 puts the
                        // bottom at (y - 1) * 8 + 3.
                        int bottom = y * 8;
                        BlockState support = Block.stateById(chunk.state(x, y - 1, z));
                        if (support.getBlock() instanceof TerrainLayerBlock) {
                            bottom = (y - 1) * 8 + support.getValue(TerrainLayerBlock.LAYERS);
                        } else if (support.hasProperty(LayeredRoot.HEIGHT)) {
                            bottom = (y - 1) * 8 + support.getValue(LayeredRoot.HEIGHT);
                        }
                        // Trunk light is fixed at 240: full sky light and no block light.
                        addSpan(trunks[column], new Span(materialId, bottom, (y + 1) * 8, false, 240));
                    }
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<Span>[] columns = new List[areaCount];
        // Stacks each grid cell's leaf layers into spans bottom-up; addSpan joins adjacent layers
        // of equal material and light.
        for (int cell = 0; cell < areaCount; cell++) {
            columns[cell] = new ArrayList<>();
            for (int y = 0; y < height; y++) {
                int index = y * areaCount + cell;
                if (canopy[index] != 0) {
                    addSpan(columns[cell], new Span(canopy[index], (minY + y) * 8, (minY + y + 1) * 8,
                            false, canopyLight[index] & 0xFF));
                }
            }
        }

        for (int z = 0; z < samples; z++) {
            for (int x = 0; x < samples; x++) {
                List<Span> spans = columns[(z + 1) * width + x + 1];
                // Tree samples use the cell's corner rather than its centre, unlike terrain.
                int sourceX = x * step;
                int sourceZ = z * step;
                for (int index = 0; index < spans.size(); index++) {
                    Span span = spans.get(index);
                    if (index == spans.size() - 1 || spans.get(index + 1).bottom > span.top) {
                        face(planes, lighting, pos, span, Direction.UP, span.top,
                                sourceX, sourceX + step, sourceZ, sourceZ + step, sourceX, sourceZ);
                    }
                    // Unlike terrain, the lowest canopy span also gets a bottom face.
                    if (index == 0 || spans.get(index - 1).top < span.bottom) {
                        face(planes, lighting, pos, span, Direction.DOWN, span.bottom,
                                sourceX, sourceX + step, sourceZ, sourceZ + step, sourceX, sourceZ);
                    }
                    // Same coverage sweep as for terrain sides, but without fluid rules or any
                    // exterior test.
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        int cursor = span.bottom;
                        List<Span> neighbors = columns[(z + 1 + direction.getStepZ()) * width
                                + x + 1 + direction.getStepX()];
                        for (Span neighbor : neighbors) {
                            if (neighbor.top <= cursor) {
                                continue;
                            }
                            if (neighbor.bottom >= span.top) {
                                break;
                            }
                            if (neighbor.bottom > cursor) {
                                treeSide(planes, lighting, pos, span, direction, sourceX, sourceZ, step,
                                        cursor, Math.min(neighbor.bottom, span.top));
                            }
                            cursor = Math.max(cursor, neighbor.top);
                            if (cursor >= span.top) {
                                break;
                            }
                        }
                        if (cursor < span.top) {
                            treeSide(planes, lighting, pos, span, direction, sourceX, sourceZ, step,
                                    cursor, span.top);
                        }
                    }
                }
            }
        }

        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                if (trunks[z * 16 + x] == null) {
                    continue;
                }
                for (Span span : trunks[z * 16 + x]) {
                    // Maps the block column to its canopy grid cell, with +1 for the ring.
                    int cell = (z / step + 1) * width + x / step + 1;
                    // A trunk fully inside a canopy span is hidden by the leaves.
                    boolean enclosed = columns[cell].stream()
                            .anyMatch(leaf -> leaf.bottom <= span.bottom && leaf.top >= span.top);
                    if (enclosed) {
                        continue;
                    }
                    // Trunks get four one-block sides and a top face, but no bottom face.
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        treeSide(planes, lighting, pos, span, direction, x, z, 1, span.bottom, span.top);
                    }
                    face(planes, lighting, pos, span, Direction.UP, span.top, x, x + 1, z, z + 1, x, z);
                }
            }
        }
    }

    /** Adds a vertical tree face on the given side of a column. */
    private static void treeSide(Map<Paint, List<Rect>> planes, VoxelView lighting,
            BlockPos.MutableBlockPos pos, Span span, Direction direction,
            int x, int z, int step, int bottom, int top) {
        // The plane lies on the far edge for east and south faces, so a column at x = 4 with step
        // 2 has its east face at 6; a0 is the other horizontal coordinate.
        int plane = direction.getAxis() == Direction.Axis.X
                ? x + (direction == Direction.EAST ? step : 0)
                : z + (direction == Direction.SOUTH ? step : 0);
        int a0 = direction.getAxis() == Direction.Axis.X ? z : x;
        face(planes, lighting, pos, span, direction, plane, a0, a0 + step, bottom, top, x, z);
    }

    /**
     * Joins next onto the last span when they touch and share state, fluid flag and light, so
     * stone at 0..8 and 8..16 becomes 0..16; spans must be added bottom-up for this to work.
     */
    private static void addSpan(List<Span> spans, Span next) {
        if (!spans.isEmpty()) {
            Span last = spans.getLast();
            if (last.state == next.state && last.top == next.bottom && last.fluid == next.fluid
                    && last.light == next.light) {
                spans.set(spans.size() - 1, new Span(last.state, last.bottom, next.top,
                        last.fluid, last.light));
                return;
            }
        }
        spans.add(next);
    }

    private static void face(Map<Paint, List<Rect>> planes, VoxelView lighting,
            BlockPos.MutableBlockPos pos, Span span, Direction direction, int plane,
            int a0, int a1, int b0, int b1, int sampleX, int sampleZ) {
        BlockState state = Block.stateById(span.state);
        // Tint is taken at the span's top block, light from the cell in front of the face.
        pos.set(lighting.originX + sampleX, Math.floorDiv(span.top - 1, 8), lighting.originZ + sampleZ);
        BlockPos tintPos = pos.immutable();
        // Side faces take light from the top block of their own height range, so b1 = 12 reads
        // block 1; the span's stored light acts as a floor for both nibbles.
        int lightBlockY = direction.getAxis() == Direction.Axis.Y
                ? Math.floorDiv(span.top - 1, 8) : Math.floorDiv(b1 - 1, 8);
        pos.set(lighting.originX + sampleX, lightBlockY, lighting.originZ + sampleZ);
        BlockPos outside = pos.relative(direction);
        int sky = Math.max(span.light >> 4, lighting.getBrightness(LightLayer.SKY, outside));
        int block = Math.max(span.light & 15, lighting.getBrightness(LightLayer.BLOCK, outside));
        // One Paint and Rect is added per skin layer, so a face with an overlay yields two
        // rectangles on the same plane.
        List<Skin> skins = skins(state, span.fluid)[direction.ordinal()];
        for (Skin skin : skins) {
            // Fluids use the fluid type's tint at tintPos; untinted layers get white, and other
            // layers get the block colour for their tint index.
            int color = span.fluid
                    ? IClientFluidTypeExtensions.of(state.getFluidState())
                    .getTintColor(state.getFluidState(), lighting, tintPos)
                    : skin.tint < 0 ? 0xFFFFFF : Minecraft.getInstance().getBlockColors()
                    .getColor(state, lighting, tintPos, skin.tint);
            // Flat materials fall back to a plain green when the tint is white or not green-dominant.
            if (skin.material.flat() && (color == 0xFFFFFFFF
                    || (color >> 8 & 0xFF) <= (color >> 16 & 0xFF)
                    || (color >> 8 & 0xFF) <= (color & 0xFF))) {
                color = 0x48A03A;
            }
            // Light is repacked as sky << 4 | block, the same layout as Span.light.
            Paint paint = new Paint(span.state, direction, plane, span.fluid,
                    (sky << 4) | block, color, skin);
            planes.computeIfAbsent(paint, ignored -> new ArrayList<>())
                    .add(new Rect(paint, a0, a1, b0, b1));
        }
    }

    private static void side(Map<Paint, List<Rect>> planes, VoxelView lighting,
            BlockPos.MutableBlockPos pos, VoxelChunk chunk, BitSet interior,
            Span span, Direction direction, int x, int z, int step, int bottom, int top,
            int sourceX, int sourceZ) {
        // plane is scaled to blocks, so at step 4 the east face of column x = 1 lies at 8.
        int plane = (direction.getAxis() == Direction.Axis.X
                ? x + (direction == Direction.EAST ? 1 : 0)
                : z + (direction == Direction.SOUTH ? 1 : 0)) * step;
        int a0 = (direction.getAxis() == Direction.Axis.X ? z : x) * step;
        boolean chunkBoundary = plane == 0 || plane == 16;
        if (step > 1 || chunkBoundary) {
            // Coarse steps and chunk edges draw the whole face without the exterior check.
            face(planes, lighting, pos, span, direction, plane, a0, a0 + step, bottom, top, sourceX, sourceZ);
            return;
        }
        // At full detail inside the chunk the face is cut at block boundaries, and only runs whose
        // neighbouring cell is reachable from outside are kept.
        int neighborX = sourceX + direction.getStepX();
        int neighborZ = sourceZ + direction.getStepZ();
        int start = -1;
        // Walks the face one block cell at a time; with bottom 0, top 24 and neighbour cells open,
        // closed and open, it emits 0..8 and 16..24.
        for (int y = bottom; y < top;) {
            int cell = Math.floorDiv(y, 8);
            int end = Math.min(top, (cell + 1) * 8);
            boolean open = interior.get(chunk.index(neighborX,
                    Math.clamp(cell, chunk.minY(), chunk.minY() + chunk.height() - 1), neighborZ));
            if (open && start < 0) {
                start = y;
            }
            if (!open && start >= 0) {
                face(planes, lighting, pos, span, direction, plane, a0, a0 + step, start, y,
                        sourceX, sourceZ);
                start = -1;
            }
            y = end;
        }
        if (start >= 0) {
            face(planes, lighting, pos, span, direction, plane, a0, a0 + step, start, top,
                    sourceX, sourceZ);
        }
    }

    /**
     * Greedy two-pass merge that reorders the input list and mutates its rectangles: first
     * rectangles in the same b band that touch along a are joined, then rectangles with the same a
     * range that touch along b. Three one-block tiles at a = 0, 1, 2 in band 0..8 become 0..3, and
     * a matching row at 8..16 then joins it into 0..3 by 0..16.
     */
    private static List<Rect> merge(List<Rect> input) {
        input.sort(Comparator.comparingInt((Rect rect) -> rect.b0)
                .thenComparingInt(rect -> rect.b1)
                .thenComparingInt(rect -> rect.a0));
        ArrayList<Rect> bands = new ArrayList<>();
        for (Rect rect : input) {
            if (!bands.isEmpty()) {
                Rect previous = bands.getLast();
                if (previous.b0 == rect.b0 && previous.b1 == rect.b1 && previous.a1 == rect.a0) {
                    previous.a1 = rect.a1;
                    continue;
                }
            }
            bands.add(rect);
        }
        bands.sort(Comparator.comparingInt((Rect rect) -> rect.a0)
                .thenComparingInt(rect -> rect.a1)
                .thenComparingInt(rect -> rect.b0));
        ArrayList<Rect> result = new ArrayList<>();
        for (Rect rect : bands) {
            if (!result.isEmpty()) {
                Rect previous = result.getLast();
                if (previous.a0 == rect.a0 && previous.a1 == rect.a1 && previous.b1 == rect.b0) {
                    previous.b1 = rect.b1;
                    continue;
                }
            }
            result.add(rect);
        }
        return result;
    }

    /** Splits a face into per-block tiles when its atlas material is not uniform. */
    private static List<Rect> tiles(Rect rect, boolean atlas) {
        // Uniform materials and non-atlas builds keep the rectangle whole.
        if (!atlas || rect.paint.skin.material.uniform()) {
            return List.of(rect);
        }
        ArrayList<Rect> result = new ArrayList<>();
        for (int a = rect.a0; a < rect.a1; a++) {
            for (int b = rect.b0; b < rect.b1;) {
                // Up and down faces split into single blocks along b; side faces split at block
                // boundaries in eighths, so b 4..20 becomes 4..8, 8..16 and 16..20.
                int next = rect.paint.direction.getAxis() == Direction.Axis.Y
                        ? b + 1 : Math.min(rect.b1, (Math.floorDiv(b, 8) + 1) * 8);
                result.add(new Rect(rect.paint, a, a + 1, b, next));
                b = next;
            }
        }
        return result;
    }

    private static void emit(BufferBuilder buffer, Rect rect, int minY,
            VoxelView lighting, boolean smooth, boolean atlas) {
        Paint paint = rect.paint;
        float[] source = bounds(rect);
        BlockState state = Block.stateById(paint.state);
        // layer marks the side of a partial terrain layer, whose texture v is anchored to the top
        // of the face rather than to world height.
        boolean layer = paint.direction.getAxis() != Direction.Axis.Y
                && state.getBlock() instanceof TerrainLayerBlock
                && state.getValue(TerrainLayerBlock.LAYERS) < 8;
        // uBase and vBase are the face's starting texture coordinates, with the same sign
        // convention as the per-corner u and v below, so subtracting them makes coordinates
        // relative to the face.
        float uBase = switch (paint.direction) {
            case NORTH -> -source[5];
            case EAST -> -source[3];
            case WEST -> source[2];
            default -> source[4];
        };
        float vBase = paint.direction.getAxis() == Direction.Axis.Y
                ? (paint.direction == Direction.UP ? source[2] : -source[3])
                : layer ? 0F : -source[1];
        // With iris loaded and its separate ambient occlusion on, shading goes into alpha instead
        // of darkening the colour, except on fluids.
        boolean separateAo = atlas && ModList.get().isLoaded("iris")
                && LodIrisBridge.separateAo() && !paint.fluid;
        for (int corner = 0; corner < 4; corner++) {
            // For each corner, FaceInfo names the bounds entry that supplies x, y and z.
            FaceInfo.VertexInfo vertex = FaceInfo.fromFacing(paint.direction)
                    .getVertexInfo(corner);
            float x = source[vertex.xFace];
            float y = source[vertex.yFace];
            float z = source[vertex.zFace];
            float u = switch (paint.direction) {
                case NORTH -> -x;
                case SOUTH -> x;
                case EAST -> -z;
                case WEST -> z;
                case UP, DOWN -> x;
            };
            float v = paint.direction.getAxis() == Direction.Axis.Y
                    ? (paint.direction == Direction.UP ? z : -z)
                    : layer ? rect.b1 / 8F - y : -y;
            // Smooth lighting is used only at full detail, and not for fluids.
            LodLighting.Light light = LodLighting.corner(lighting, paint.direction, source,
                    corner, paint.light, smooth && !paint.fluid);
            float shade = separateAo ? 1F : light.shade();
            int color = paint.color;
            int packedLight = light.packed();
            int alpha = paint.fluid ? color >>> 24
                    : separateAo ? Math.round(light.shade() * 255F) : 255;
            // Uniform atlas materials stretch the face across the middle half of the sprite, 0.25
            // to 0.75, whatever its size; otherwise the coordinate is shifted by the whole-block
            // part of the base so the sprite repeats once per block. Without atlas, u and v stay
            // in block space.
            if (atlas) {
                var sprite = paint.skin.material.sprite;
                if (paint.skin.material.uniform()) {
                    float localWidth = paint.direction.getAxis() == Direction.Axis.X
                            ? source[3] - source[2] : source[5] - source[4];
                    float localHeight = paint.direction.getAxis() == Direction.Axis.Y
                            ? source[3] - source[2] : source[1] - source[0];
                    u = sprite.getU(0.25F + 0.5F * (u - uBase) / localWidth);
                    v = sprite.getV(0.25F + 0.5F * (v - vBase) / localHeight);
                } else {
                    u = sprite.getU(u - (float) Math.floor(uBase));
                    v = sprite.getV(layer ? v : v - (float) Math.floor(vBase));
                }
            }
            // Vertex y is relative to the chunk's minY, and the packed light is split into its low
            // and high 16 bits as the two lightmap coordinates.
            buffer.addVertex(x, y - minY, z)
                    .setColor(Math.round((color >> 16 & 255) * shade), Math.round((color >> 8 & 255) * shade),
                            Math.round((color & 255) * shade), alpha)
                    .setUv(u, v)
                    .setUv2(packedLight & 65535, packedLight >>> 16)
                    .setNormal(paint.direction.getStepX(), paint.direction.getStepY(), paint.direction.getStepZ());
        }
    }

    /** Face bounds indexed by direction ordinal: min/max y, min/max z, min/max x. */
    private static float[] bounds(Rect rect) {
        Paint paint = rect.paint;
        float[] value = new float[6];
        // Up and down faces take their height from plane in eighths and use a and b as x and z in
        // blocks; side faces convert b from eighths and place plane on x or z in blocks.
        if (paint.direction.getAxis() == Direction.Axis.Y) {
            value[4] = rect.a0;
            value[5] = rect.a1;
            value[2] = rect.b0;
            value[3] = rect.b1;
            value[0] = value[1] = paint.plane / 8F;
        } else {
            value[0] = rect.b0 / 8F;
            value[1] = rect.b1 / 8F;
            if (paint.direction.getAxis() == Direction.Axis.X) {
                value[4] = value[5] = paint.plane;
                value[2] = rect.a0;
                value[3] = rect.a1;
            } else {
                value[2] = value[3] = paint.plane;
                value[4] = rect.a0;
                value[5] = rect.a1;
            }
        }
        return value;
    }

    private static LodFaceMesh.Face packet(Rect rect, int minY, VoxelView lighting,
            boolean smooth, boolean atlas) {
        Paint paint = rect.paint;
        float[] bounds = bounds(rect);
        BlockState state = Block.stateById(paint.state);
        boolean layer = paint.direction.getAxis() != Direction.Axis.Y
                && state.getBlock() instanceof TerrainLayerBlock
                && state.getValue(TerrainLayerBlock.LAYERS) < 8;
        boolean uniform = paint.skin.material.uniform();
        float[] shaderBounds = LodFaceMesh.range(bounds, paint.direction, layer);
        // Non-uniform atlas materials are split into tiles covering the shader range, so 0.5 to
        // 3.2 across gives ceil(3.2) - floor(0.5) = 4 tiles; other faces use one tile.
        int width = atlas && !uniform
                ? Math.max(1, (int) Math.ceil(shaderBounds[2]) - (int) Math.floor(shaderBounds[0])) : 1;
        int height = atlas && !uniform
                ? Math.max(1, (int) Math.ceil(shaderBounds[3]) - (int) Math.floor(shaderBounds[1])) : 1;
        // Eight ints per tile: for each corner, a colour packed with red in the low byte and alpha
        // in the high byte, followed by the corner's packed light.
        int[] colors = new int[width * height * 8];
        boolean separateAo = atlas && ModList.get().isLoaded("iris")
                && LodIrisBridge.separateAo() && !paint.fluid;
        for (int tileY = 0; tileY < height; tileY++) {
            for (int tileX = 0; tileX < width; tileX++) {
                float[] tileBounds = atlas && !uniform
                        ? LodFaceMesh.tile(bounds, paint.direction, layer, tileX, tileY)
                        : bounds;
                int tile = tileY * width + tileX;
                for (int vertex = 0; vertex < 4; vertex++) {
                    LodLighting.Light light = LodLighting.corner(lighting, paint.direction,
                            tileBounds, vertex, paint.light, smooth && !paint.fluid);
                    float shade = separateAo ? 1F : light.shade();
                    int color = paint.color;
                    int alpha = paint.fluid ? color >>> 24
                            : separateAo ? Math.round(light.shade() * 255F) : 255;
                    colors[tile * 8 + vertex * 2] = Math.round((color >> 16 & 255) * shade)
                            | Math.round((color >> 8 & 255) * shade) << 8
                            | Math.round((color & 255) * shade) << 16
                            | alpha << 24;
                    colors[tile * 8 + vertex * 2 + 1] = light.packed();
                }
            }
        }
        return LodFaceMesh.face(bounds, minY, paint.direction, atlas, uniform, layer, colors);
    }

    private static boolean occludes(BlockState state, VoxelView view, BlockPos pos) {
        // A cell blocks the flood fill only if it has terrain volume and renders as a full solid
        // block at that position.
        return !omitted(state) && state.isSolidRender(view, pos);
    }

    /** Flood-fills the cells reachable from open air above and around the chunk. */
    private static BitSet exterior(VoxelChunk chunk, VoxelView view, LodSurfaceWindow surface) {
        // Cells use the layout (y - chunk minY) * 400 + z * 20 + x over a 20 by 20 plane whose x
        // and z start two blocks outside the chunk.
        int size = chunk.states().length;
        int minY = surface == null ? chunk.minY() : surface.minY();
        int limitY = surface == null ? chunk.minY() + chunk.height() : surface.maxY();
        BitSet open = new BitSet(size);
        // Each cell is marked open before it is queued, so no cell is queued twice and one slot
        // per cell in the window is enough.
        int[] queue = new int[(limitY - minY) * 400];
        int head = 0;
        int tail = 0;
        // 0=not evaluated, 1=air/transparent, 2=opaque.
        byte[] air = new byte[Block.BLOCK_STATE_REGISTRY.size()];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The top slice of the window is seeded open whatever it contains.
        int topLayer = (limitY - chunk.minY() - 1) * 400;
        for (int i = topLayer; i < topLayer + 400; i++) {
            open.set(i);
            queue[tail++] = i;
        }
        // Seed the border columns above the stored surface heights, when present.
        if (chunk.surface8().length == 256) {
            // Border columns take the stored height of the nearest chunk column, clamped into
            // 0..15 and converted from eighths to blocks, and open every non-occluding cell from
            // there up.
            for (int z = 0; z < 20; z++) {
                for (int x = 0; x < 20; x++) {
                    if (x == 0 || x == 19 || z == 0 || z == 19) {
                        int column = chunk.surface8()[Math.clamp(z - 2, 0, 15) * 16 + Math.clamp(x - 2, 0, 15)];
                        int floorY = Math.max(minY, Math.floorDiv(column, 8));
                        for (int y = floorY; y < limitY; y++) {
                            int i = (y - chunk.minY()) * 400 + z * 20 + x;
                            if (!open.get(i)) {
                                pos.set(view.originX + x - 2, y, view.originZ + z - 2);
                                if (!occludes(Block.stateById(chunk.states()[i]), view, pos)) {
                                    open.set(i);
                                    queue[tail++] = i;
                                }
                            }
                        }
                    }
                }
            }
        }
        while (head < tail) {
            int index = queue[head++];
            int plane = index % 400;
            int x = plane % 20;
            int z = plane / 20;
            int next;
            // The six neighbours are -x, +x, -z, +z, -y and +y; -1 marks a step off the 20 by 20
            // plane or out of the array.
            for (int direction = 0; direction < 6; direction++) {
                next = switch (direction) {
                    case 0 -> x > 0 ? index - 1 : -1;
                    case 1 -> x < 19 ? index + 1 : -1;
                    case 2 -> z > 0 ? index - 20 : -1;
                    case 3 -> z < 19 ? index + 20 : -1;
                    case 4 -> index >= 400 ? index - 400 : -1;
                    default -> index < size - 400 ? index + 400 : -1;
                };
                // Neighbours outside the window's height range, or already open, are skipped.
                if (next < 0 || next < (minY - chunk.minY()) * 400
                        || next >= (limitY - chunk.minY()) * 400 || open.get(next)) {
                    continue;
                }
                int stateId = chunk.states()[next];
                // A state's result is computed at the first position where it is met and reused
                // for every other cell holding that state.
                if (air[stateId] == 0) {
                    pos.set(view.originX + next % 20 - 2,
                            chunk.minY() + next / 400,
                            view.originZ + next % 400 / 20 - 2);
                    air[stateId] = (byte) (occludes(Block.stateById(stateId), view, pos) ? 2 : 1);
                }
                if (air[stateId] != 2) {
                    open.set(next);
                    queue[tail++] = next;
                }
            }
        }
        return open;
    }
}
