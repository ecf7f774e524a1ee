/*
 * Exercises the Distant Horizons and Iris integration against a hand-built client level and
 * wrapper factory, both set up once in start. The tests cover block-wrapper creation, the colour
 * and texture event handlers, the refinement of render columns into eighth-block slices, vertex Y
 * packing, and shader patching. The level and the tests share the static blended map and the ASKED
 * list: the level returns fixed colours from them and records what the colour API was asked, and
 * the tests read those records after calling a handler. The private mixin hooks are run
 * reflectively through hook. The last test turns DistantHorizonsCompat.FRACTIONAL_MESHES off and
 * turns it back on in finally.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.api.enums.EDhApiDirection;
import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.rendering.EDhApiBlockMaterial;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBiomeWrapper;
import com.seibel.distanthorizons.api.interfaces.block.IDhApiBlockStateWrapper;
import com.seibel.distanthorizons.api.interfaces.world.IDhApiLevelWrapper;
import com.seibel.distanthorizons.api.methods.events.DhApiEventRegister;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockColorOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockStateWrapperCreatedEvent;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiBlockTextureOverrideEvent;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiEventParam;
import com.seibel.distanthorizons.api.objects.DhApiResult;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_neoforge;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.render.ColumnRenderSource;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.pos.blockPos.DhBlockPosMutable;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.RenderDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList.PhantomArrayListPool;
import com.seibel.distanthorizons.core.wrapperInterfaces.IWrapperFactory;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IClientLevelWrapper;

import dev.verdant.layers.compat.DhEighthSource;
import dev.verdant.layers.compat.DhLayerMesh;
import dev.verdant.layers.compat.DistantHorizonsCompat;
import dev.verdant.layers.compat.IrisLayerShader;
import dev.verdant.layers.mixin.distanthorizons.DhShaderMixin;
import dev.verdant.layers.mixin.distanthorizons.IrisDhShaderMixin;
import dev.verdant.layers.mixin.distanthorizons.LodVertexMixin;
import dev.verdant.layers.mixin.distanthorizons.RenderTransformMixin;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.awt.Color;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Distant Horizons and Iris integration (the test run declares Distant Horizons 3.3.3 loaded, see the pom). */
class DistantHorizonsTest {
    /**
     * A single biome wrapper is shared by every mapping entry, so all test columns sit in one
     * biome, and uniformTint is asked about this same biome.
     */
    static final BiomeWrapper_neoforge PLAINS = new BiomeWrapper_neoforge("plains");
    /** States the level was asked to colour before the API overrides. */
    static final List<Object> ASKED = new ArrayList<>();
    /**
     * Holds the colours the level returns from getBlockColor, keyed by wrapped state; any state
     * missing from the map gets 0. The full grass, water and eight-layer snow colours are exactly
     * the ones expected to reappear in refined slices.
     */
    static Map<Object, Integer> blended;
    static IClientLevelWrapper level;

    @BeforeAll
    static void start() {
        StandInLauncher.load();
        BlockState water = Blocks.WATER.defaultBlockState();
        // The keys are the exact states that refined slices later show. Map.of needs its keys to
        // be distinct, and they are, because each belongs to a different block.
        blended = Map.of(layer("grass", 8, false), 0xFF55AA33, water, 0xFF3F76E4,
                Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8), 0xFFF0F0F0);
        level = new IClientLevelWrapper() {
            public int getMinHeight() { return -64; }
            public int getMaxHeight() { return 320; }
            public String getDhIdentifier() { return "overworld"; }
            public int getBlockColor(DhBlockPosMutable pos, IBiomeWrapper biome, FullDataSourceV2 full, IBlockStateWrapper block) {
                return blended.getOrDefault(block.getWrappedMcObject(), 0);
            }
            // Every call is appended to ASKED and answered with a fixed 0x66BB44. This lets a test
            // see which state the colour handler substituted before it asked.
            public DhApiResult<Color> getBlockColorPreApi(IDhApiBlockStateWrapper block, IDhApiBiomeWrapper biome,
                    int x, int y, int z, Object dataSource) {
                ASKED.add(block.getWrappedMcObject());
                return DhApiResult.createSuccess(new Color(0x66BB44));
            }
        };
        // The wrapper factory and the world proxy are static fields that the integration reads, so
        // setting them once here serves every test. Water wrappers always wrap the default water
        // state, and the proxy lists only this one level.
        DhApi.Delayed.wrapperFactory = new IWrapperFactory() {
            public IBlockStateWrapper getBlockStateWrapper(Object[] objects, IDhApiLevelWrapper level) {
                return new BlockStateWrapper_neoforge((BlockState) objects[0]);
            }
            public IBlockStateWrapper getWaterBlockStateWrapper(IClientLevelWrapper level) {
                return new BlockStateWrapper_neoforge(water);
            }
        };
        DhApi.Delayed.worldProxy = () -> List.of(level);
    }

    /**
     * Builds a state of the named material with the given number of layers (8 is full height) and
     * the given waterlogging. The material must be a key of VerdantLayers.LAYERS.
     */
    static BlockState layer(String material, int layers, boolean wet) {
        return VerdantLayers.LAYERS.get(material).get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, layers).setValue(TerrainLayerBlock.WATERLOGGED, wet);
    }

    /**
     * Takes the first registered handler for the event. The first test checks that exactly one
     * handler is registered, so this is always the project's own.
     */
    static <T> T handler(Class<T> event) {
        return DhApiEventRegister.handlers(event).getFirst();
    }

    /**
     * Fires the wrapper-created event for a new wrapper and returns the parameter object. The test
     * then reads the fields that the handler filled in.
     */
    static DhApiBlockStateWrapperCreatedEvent.EventParam created(BlockState state) {
        var param = new DhApiBlockStateWrapperCreatedEvent.EventParam(new BlockStateWrapper_neoforge(state));
        handler(DhApiBlockStateWrapperCreatedEvent.class).blockStateWrapperCreated(new DhApiEventParam<>(param));
        return param;
    }

    @Test
    void startRegistersTheHandlersAndWrappersGetMaterialAndOpacity() {
        for (Class<?> event : List.of(DhApiBlockStateWrapperCreatedEvent.class,
                DhApiBlockColorOverrideEvent.class, DhApiBlockTextureOverrideEvent.class)) {
            assertEquals(1, DhApiEventRegister.handlers(event).size(), event.getSimpleName());
        }
        // Partial layers get 15 with the fractional meshes of 3.3.3, full ones 16, water 1.
        var grass = created(layer("grass", 3, false));
        var sand = created(layer("sand", 8, false));
        var stone = created(layer("stone", 5, false));
        var wet = created(layer("grass", 3, true));
        // A waterlogged layer reports WATER rather than its own material, whatever its height.
        assertEquals(List.of(EDhApiBlockMaterial.GRASS, EDhApiBlockMaterial.SAND, EDhApiBlockMaterial.STONE, EDhApiBlockMaterial.WATER),
                List.of(grass.blockMaterial, sand.blockMaterial, stone.blockMaterial, wet.blockMaterial));
        assertEquals(List.of(15, 16, 15, 1), List.of(grass.opacity, sand.opacity, stone.opacity, wet.opacity));
        // Only dry partial layers let the colour and texture handlers override them.
        assertEquals(List.of(true, false, true, false), List.of(grass.allowApiColorOverride,
                sand.allowApiColorOverride, stone.allowApiTextureOverride, wet.allowApiTextureOverride));
        // A block that is not a layer is left alone, and no material is set on it.
        assertNull(created(Blocks.STONE.defaultBlockState()).blockMaterial);
    }

    /**
     * Fires the texture-override event for one face of a state. textureBlock stays null whenever
     * the handler declines to override.
     */
    static DhApiBlockTextureOverrideEvent.EventParam texture(BlockState state, EDhApiDirection face) {
        var param = new DhApiBlockTextureOverrideEvent.EventParam(new BlockStateWrapper_neoforge(state), face);
        handler(DhApiBlockTextureOverrideEvent.class).onBlockTextureOverridden(new DhApiEventParam<>(param));
        return param;
    }

    @Test
    void texturesOfTopFacesComeFromTheFullHeightState() {
        // The top face of a partial layer borrows the texture of the full eight-layer state of the
        // same material.
        assertEquals(layer("grass", 8, false), texture(layer("grass", 3, false), EDhApiDirection.UP).textureBlock.getWrappedMcObject());
        // With fractional meshes a side face keeps the partial state's own texture.
        var side = texture(layer("grass", 3, false), EDhApiDirection.NORTH);
        assertSame(side.blockStateWrapper, side.textureBlock);
        // Full layers and waterlogged layers get no texture override at all.
        assertNull(texture(layer("grass", 8, false), EDhApiDirection.UP).textureBlock);
        assertNull(texture(layer("grass", 3, true), EDhApiDirection.UP).textureBlock);
    }

    /** Stands in for ColumnRenderSource with RenderSourceMixin applied. */
    static class EighthSource extends ColumnRenderSource implements DhEighthSource {
        /**
         * Holds the flag that refine sets through geostep$eighths, so the test can check whether
         * heights were switched to eighths.
         */
        boolean eighths;

        /**
         * The -64 matches the level's minimum height. slices is the number of data points reserved
         * for each column.
         */
        EighthSource(long pos, int slices) { super(pos, slices, -64, false); }
        public boolean geostep$eighths() { return eighths; }
        public void geostep$eighths(boolean value) { eighths = value; }
    }

    /**
     * Builds one render data point from yMin to yMax with a fixed grey colour and the material's
     * index. Heights are whole blocks before refinement and eighths after, so a dirt point 0..10
     * later reads 0..80.
     */
    static long point(int yMax, int yMin, EDhApiBlockMaterial material) {
        return RenderDataPointUtil.createDataPoint(yMax, yMin, 0xFF808080, 15, 0, material.index);
    }

    /**
     * Lists the non-zero points of column z from top to bottom as "yMin..yMax MATERIAL colour".
     * Column z occupies maxVerticalSliceCount consecutive longs starting at z times that count, so
     * a column holding fewer points simply prints fewer entries.
     */
    static String slices(ColumnRenderSource source, int z) {
        var text = new StringBuilder();
        for (int i = 0; i < source.maxVerticalSliceCount; i++) {
            long value = source.renderDataContainer.getLong(z * source.maxVerticalSliceCount + i);
            if (value != 0) text.append(String.format("%d..%d %s %08X; ", RenderDataPointUtil.getYMin(value), RenderDataPointUtil.getYMax(value),
                    EDhApiBlockMaterial.values()[RenderDataPointUtil.getBlockMaterialId(value)], RenderDataPointUtil.getColor(value)));
        }
        return text.toString();
    }

    @Test
    void refineCutsPartialLayersWithWaterAndSnowAtEighthHeights() {
        // Two columns are built. Column 0 is a three-layer waterlogged grass layer one block high
        // at y 10 over ten blocks of dirt. Column 1 is two layers of snow at y 11 over a
        // five-layer dry grass layer at y 10 over dirt. Column 2 has no full data.
        var full = new FullDataSourceV2(DhSectionPos.encode((byte) 6, 0, 0));
        int dirt = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(Blocks.DIRT.defaultBlockState()));
        int wet = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(layer("grass", 3, true)));
        int dry = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(layer("grass", 5, false)));
        int snow = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 2)));
        // Columns top first as LayerCaptureMixin stores them: a waterlogged layer at y 10, and a dry one under snow.
        full.setSingleColumn(LongArrayList.of(FullDataPointUtil.encode(wet, 1, 10, 0, 15), FullDataPointUtil.encode(dirt, 10, 0, 0, 15)),
                0, 0, null, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        // In the MERGE_SAME_BLOCKS encoding, each point is given as an id, a height in blocks and
        // a bottom y, listed from the top down.
        full.setSingleColumn(LongArrayList.of(FullDataPointUtil.encode(snow, 1, 11, 0, 15), FullDataPointUtil.encode(dry, 1, 10, 0, 15),
                FullDataPointUtil.encode(dirt, 10, 0, 0, 15)), 0, 1, null, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        // RenderTransformMixin's order: samples, sizing around createEmpty (RenderSourceMixin picks the pool), transform, refine.
        DhLayerMesh.beginSamples(full, level);
        // The indices used below assume two slices per column, which is what this data is given.
        // Column z then starts at index 2z, so indices 0 and 1 are column 0, 2 and 3 are column 1,
        // and 4 is column 2.
        int slices = DhLayerMesh.initialSlices(full, 2);
        DhLayerMesh.beginSourceAllocation(slices);
        var nativePool = new PhantomArrayListPool("native");
        // Between beginSourceAllocation and endSourceAllocation, sourcePool swaps in its own pool.
        // Once allocation has ended, the pool passed in comes back unchanged, so only sources
        // created inside that window use the swapped pool.
        assertEquals("Geostep DH vertical 8", DhLayerMesh.sourcePool(nativePool).name);
        var source = new EighthSource(full.getPos(), slices);
        DhLayerMesh.endSourceAllocation();
        assertSame(nativePool, DhLayerMesh.sourcePool(nativePool));
        // Distant Horizons' own block-high slices, and its colour event for the dry layer while transforming.
        source.renderDataContainer.set(0, point(11, 10, EDhApiBlockMaterial.WATER));
        source.renderDataContainer.set(1, point(10, 0, EDhApiBlockMaterial.DIRT));
        source.renderDataContainer.set(2, point(12, 11, EDhApiBlockMaterial.SNOW));
        source.renderDataContainer.set(3, point(11, 0, EDhApiBlockMaterial.GRASS));
        source.renderDataContainer.set(4, point(10, 0, EDhApiBlockMaterial.STONE));
        // Colours the dry layer of column 1 at its data y of 10, which is world y 10 - 64 = -54
        // because the level's floor is -64.
        var colour = new DhApiBlockColorOverrideEvent.EventParam(new BlockStateWrapper_neoforge(layer("grass", 5, false)),
                level, PLAINS, 0, 10 - 64, 1, full);
        handler(DhApiBlockColorOverrideEvent.class).onBlockColorOverridden(new DhApiEventParam<>(colour));
        // The handler asks the level about the full-height state rather than the five-layer one,
        // and the level's answer is copied into the event's colour.
        assertEquals(layer("grass", 8, false), ASKED.getLast());
        assertEquals(new Color(0x66BB44), colour.color);
        assertTrue(DhLayerMesh.uniformTint(full, PLAINS));
        // endSamples runs in finally so that the sampling begun by beginSamples is always closed,
        // even when refine fails.
        try {
            assertSame(source, DhLayerMesh.refine(full, level, source));
        } finally {
            DhLayerMesh.endSamples();
        }
        assertTrue(source.eighths);
        // Three slices per column are now needed, because column 0 grew from two points to three:
        // water, the layer, and dirt.
        assertEquals(3, source.maxVerticalSliceCount);
        // Water fills the block above the 3-eighth layer; snow of 2 sits on the 5-eighth layer, coloured as remembered.
        assertEquals("83..88 WATER FF3F76E4; 80..83 GRASS FF55AA33; 0..80 DIRT FF808080; ", slices(source, 0));
        // Worked trace for column 1: the five-layer layer occupies 80..85 and two snow layers sit
        // on it at 85..87. The layer takes the colour remembered from the event, and the lower
        // part of the original grass point keeps its grey.
        assertEquals("85..87 SNOW FFF0F0F0; 80..85 GRASS FF66BB44; 0..80 GRASS FF808080; ", slices(source, 1));
        // Column 2 has no layer data, so its stone point is only scaled from 0..10 blocks to 0..80
        // eighths.
        assertEquals("0..80 STONE FF808080; ", slices(source, 2));
        // Refining the same source a second time leaves column 2 at 0..80 instead of scaling it to
        // 0..640 again.
        assertSame(source, DhLayerMesh.refine(full, level, source));
        assertEquals("0..80 STONE FF808080; ", slices(source, 2));
        // LodVertexMixin packs eighth Y for the shaders; 12 bits of whole blocks at most.
        assertEquals(10.375, DhLayerMesh.unpackVertexY(DhLayerMesh.packVertexY(83)));
        assertThrows(IllegalArgumentException.class, () -> DhLayerMesh.packVertexY(4096));
    }

    @Test
    void distantHorizonsShadersDecodePackedHeights() {
        // For the GL shader, the decoded vec3 is declared once at the top of main and every read
        // of vPosition in the body is replaced. vPos is rebuilt with the original fourth
        // component, and y and gl_Position use the decoded value.
        String source = """
                in uvec4 vPosition;
                void main()
                {
                    vPos = vPosition;
                    float y = vPosition.y;
                    gl_Position = uCombinedMatrix * vec4(vPosition.xyz, 1.0);
                }
                """;
        // The decode takes whole blocks from the low 12 bits of y (mask 4095) and eighths from
        // bits 13 to 15. A y with 10 in the low bits and 3 in those bits therefore decodes to 10 +
        // 3 * 0.125 = 10.375.
        String decoded = "\n    vec3 geostepDecodedPosition = vec3(float(vPosition.x), float(vPosition.y & 4095u)"
                + " + float((vPosition.y >> 13u) & 7u) * 0.125, float(vPosition.z));\n";
        String gl = DhLayerMesh.patchShader("assets/distanthorizons/shaders/terrain/gl/vert.vert", source);
        assertEquals("""
                in uvec4 vPosition;
                void main()
                {%s
                    vPos = vec4(geostepDecodedPosition, float(vPosition.a));
                    float y = geostepDecodedPosition.y;
                    gl_Position = uCombinedMatrix * vec4(geostepDecodedPosition, 1.0);
                }
                """.formatted(decoded), gl);
        // The blaze vertex shader receives the bare decoded vec3 as vPos, without the fourth
        // component that the GL variant keeps.
        assertTrue(DhLayerMesh.patchShader("assets/distanthorizons/shaders/terrain/blaze/vert.vsh", source)
                .contains("vPos = geostepDecodedPosition;"));
        // A GL shader that is already patched comes back as the same object, and shaders at other
        // paths pass through untouched.
        assertSame(gl, DhLayerMesh.patchShader("assets/distanthorizons/shaders/terrain/gl/vert.vert", gl));
        assertSame(source, DhLayerMesh.patchShader("assets/distanthorizons/shaders/other.vert", source));
        // A terrain shader whose body lacks the expected reads is refused with an exception that
        // names its path.
        var refused = assertThrows(IllegalStateException.class,
                () -> DhLayerMesh.patchShader("assets/distanthorizons/shaders/terrain/gl/vert.vert", "in uvec4 vPosition;"));
        assertEquals("Unsupported DH terrain shader: assets/distanthorizons/shaders/terrain/gl/vert.vert", refused.getMessage());
    }

    @Test
    void irisShadersDecodePackedHeightsAndKeepThemThroughRounding() {
        // The Iris patch rewrites the vPosition.xyz read in _vert_init into the same decode and
        // adds geostep_floor3. That function floors a position with its eighth fraction taken off
        // and then adds the fraction back. Only the floor applied to position + 0.5 is replaced;
        // the floors on cell and view stay as they were.
        String source = """
                in uvec4 vPosition;
                void _vert_init() {
                    _vert_position = vec3(vPosition.xyz) + modelOffset;
                }
                void main() {
                    vec3 position = _vert_position + chunkOffset;
                    position = floor(position + 0.5);
                    vec3 cell = floor(position);
                    vec4 view = iris_ModelViewMatrix * vec4(position, 1.0);
                    view = floor(view);
                }
                """;
        // Worked trace for geostep_floor3: with y at 10.375, floor(10.875 - 0.375) + 0.375 gives
        // 10.375, whereas the plain floor would give 10.
        String patched = IrisLayerShader.patch(source);
        assertEquals("""
                /* geostep fractional DH input */
                in uvec4 vPosition;
                void _vert_init() {
                    _vert_position = vec3(vec3(float(vPosition.x), (float(vPosition.y & 4095u) + float((vPosition.y >> 13u) & 7u) * 0.125), float(vPosition.z))) + modelOffset;
                }

                // Preserve fractional DH terrain positions through block-grid snapping.
                vec3 geostep_floor3(vec3 value) {
                 float geostepFraction=float((vPosition.y >> 13u) & 7u) * 0.125;
                 vec3 offset=vec3(0.0,geostepFraction,0.0);
                 return floor(value-offset)+offset;
                }
                void main() {
                    vec3 position = _vert_position + chunkOffset;
                    position = geostep_floor3(position + 0.5);
                    vec3 cell = floor(position);
                    vec4 view = iris_ModelViewMatrix * vec4(position, 1.0);
                    view = floor(view);
                }
                """, patched);
        // A second patch returns the very same string, so an already patched source can safely go
        // through the patch again.
        assertSame(patched, IrisLayerShader.patch(patched));
        // A source with no vPosition input to rewrite is refused, and the message starts with a
        // fixed sentence.
        var refused = assertThrows(IllegalStateException.class, () -> IrisLayerShader.patch("void main() { gl_Position = vec4(0.0); }"));
        assertTrue(refused.getMessage().startsWith("Geostep cannot patch this Iris DH vertex format."), refused.getMessage());
    }

    enum Stage { VERTEX }

    /** Runs a private hook of one of the project's Distant Horizons mixins, as the applied mixin would. */
    static Object hook(Class<?> mixin, String name, Object target, Object... args) {
        // The method is picked by name only, ignoring parameter types, so each hook name has to be
        // unique within its mixin class.
        var method = Arrays.stream(mixin.getDeclaredMethods()).filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            // A null target calls a static hook. Otherwise the target is an instance of the mixin
            // type.
            return method.invoke(target, args);
        } catch (InvocationTargetException failure) {
            // Unwraps the hook's own exception so that assertThrows sees its real type.
            throw (RuntimeException) failure.getCause();
        } catch (IllegalAccessException failure) {
            throw new AssertionError(failure);
        }
    }

    /** Distant Horizons' transform through RenderTransformMixin: one block-high grass slice up to y 11, sized by the hook. */
    static EighthSource transformed(FullDataSourceV2 full) {
        // create builds the EighthSource from the position and slice count it is given. transform
        // sizes a source through geostep$rightSized with one slice per column and fills column 0
        // with the block-high grass point. geostep$fractions then wraps that transform.
        Operation<ColumnRenderSource> create = args -> new EighthSource((long) args[0], (int) args[1]);
        Operation<ColumnRenderSource> transform = args -> {
            var source = (EighthSource) hook(RenderTransformMixin.class, "geostep$rightSized", null, full.getPos(), 1, -64, create, level, full);
            source.renderDataContainer.set(0, point(11, 0, EDhApiBlockMaterial.GRASS));
            return source;
        };
        return (EighthSource) hook(RenderTransformMixin.class, "geostep$fractions", null, full, level, transform);
    }

    @Test
    void meshVertexAndShaderHooksActOnlyWithFractionalMeshes() {
        // Uses a different section from the refine test: a five-layer dry grass layer at y 10 over
        // dirt, in column 0 only.
        var full = new FullDataSourceV2(DhSectionPos.encode((byte) 6, 1, 0));
        int dirt = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(Blocks.DIRT.defaultBlockState()));
        int dry = full.mapping.add(PLAINS, new BlockStateWrapper_neoforge(layer("grass", 5, false)));
        full.setSingleColumn(LongArrayList.of(FullDataPointUtil.encode(dry, 1, 10, 0, 15), FullDataPointUtil.encode(dirt, 10, 0, 0, 15)),
                0, 0, null, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
        // The anonymous subclass supplies an instance of the mixin type that holds the eighths
        // flag that geostep$packY reads.
        var builder = new LodVertexMixin() { };
        String shader = "in uvec4 vPosition;\nvoid main() { vPos = vPosition; }\n";
        // These callback objects are built by hand, shaped as Mixin would pass them. They carry
        // the loaded shader text and an Iris stage map for the hooks to replace in place.
        var loaded = new CallbackInfoReturnable<>("loadFile", true, shader);
        // The vertex stage holds a format that the Iris patch cannot recognise.
        var unknown = new CallbackInfoReturnable<Map<Object, String>>("patchDHTerrain", true, Map.of(Stage.VERTEX, "void main() { gl_Position = ftransform(); }"));
        // Distant Horizons 3.3.3 with the switch on: eighths everywhere, and the Iris patch refuses an unknown format.
        var refined = transformed(full);
        assertTrue(refined.eighths);
        builder.geostep$eighths(refined.eighths); // as ColumnBufferMixin hands the source's flag on
        // No colour event was fired for this section, so the layer slice takes the level's blended
        // full-grass colour, FF55AA33, over a grey lower grass run.
        assertEquals("80..85 GRASS FF55AA33; 0..80 GRASS FF808080; ", slices(refined, 0));
        // With eighths on, packY packs 83 exactly as DhLayerMesh.packVertexY does.
        assertEquals(DhLayerMesh.packVertexY(83), hook(LodVertexMixin.class, "geostep$packY", builder, (short) 83));
        hook(DhShaderMixin.class, "geostep$decodeY", null, "assets/distanthorizons/shaders/terrain/gl/vert.vert", false, loaded);
        assertTrue(loaded.getReturnValue().contains("geostepDecodedPosition"));
        assertThrows(IllegalStateException.class, () -> hook(IrisDhShaderMixin.class, "fractionalLayerInput", null, unknown));
        // What register() leaves for the switch off or another version: every hook hands back what it was given.
        DistantHorizonsCompat.FRACTIONAL_MESHES = false;
        try {
            var plain = transformed(full);
            // With the switch off, the transform keeps Distant Horizons' own single point 0..11
            // and one slice per column, and sets no eighths.
            assertEquals(List.of(false, 1, "0..11 GRASS FF808080; "), List.of(plain.eighths, plain.maxVerticalSliceCount, slices(plain, 0)));
            builder.geostep$eighths(plain.eighths);
            // With the flag off, packY hands back the short unchanged.
            assertEquals((short) 83, hook(LodVertexMixin.class, "geostep$packY", builder, (short) 83));
            loaded.setReturnValue(shader);
            hook(DhShaderMixin.class, "geostep$decodeY", null, "assets/distanthorizons/shaders/terrain/gl/vert.vert", false, loaded);
            // assertSame, rather than equals, proves that the hook left the very same string in
            // place.
            assertSame(shader, loaded.getReturnValue());
            var stages = unknown.getReturnValue();
            hook(IrisDhShaderMixin.class, "fractionalLayerInput", null, unknown);
            // The unknown Iris format is now passed through instead of refused, and the stage map
            // object stays the same.
            assertSame(stages, unknown.getReturnValue());
        } finally {
            DistantHorizonsCompat.FRACTIONAL_MESHES = true;
        }
    }
}
