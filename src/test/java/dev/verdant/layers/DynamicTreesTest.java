/*
 * Checks the Dynamic Trees integration using a registered rooty dirt block that carries a layer
 * height and a block entity holding layer slices. It covers how layers map to soil, the shape and
 * decay of a partial root, the wrapper around the root model, and the mixin plugin's decision to
 * apply. rootOnStack builds the scene that each root test starts from: a mixed layer stack at POS
 * turned into a root of the same height, with a radius-4 branch above it. The plugin test loads
 * the mod's classes again in a fresh class loader and temporarily rewrites the integrations
 * settings file, restoring it afterwards.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dtteam.dynamictrees.block.branch.BranchBlock;
import com.dtteam.dynamictrees.block.soil.SoilBlock;
import com.dtteam.dynamictrees.block.soil.SpeciesBlockEntity;
import com.dtteam.dynamictrees.tree.Family;

import dev.verdant.layers.compat.DynamicRootModels;
import dev.verdant.layers.compat.DynamicTreesMixinPlugin;
import dev.verdant.layers.compat.DynamicTreesSupport;
import dev.verdant.layers.compat.LayeredRoot;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/** Layers as Dynamic Trees soil, rooty soil at partial height, root models, the mixin plugin. */
class DynamicTreesTest {
    /** Rooty dirt as LayeredSoilMixin and RootSpeciesDataMixin make it: HEIGHT in its states, full by default, slices kept. */
    static final class Rooty extends SoilBlock implements EntityBlock {
        Rooty() {
            super(BlockBehaviour.Properties.of().dynamicShape(), Blocks.DIRT);
            // The default state is full height, 8, so rooty.defaultBlockState() is a full root
            // that LayeredRoot.partial rejects.
            registerDefaultState(defaultBlockState().setValue(LayeredRoot.HEIGHT, 8));
        }

        @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            super.createBlockStateDefinition(builder);
            // HEIGHT has to be in the builder, otherwise the setValue in the constructor would
            // throw for a property the block lacks.
            builder.add(LayeredRoot.HEIGHT);
        }

        /**
         * Every root position gets a Data entity. rootOnStack stores the stack's slices there, and
         * the decay test reads them back.
         */
        @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new Data(pos, state); }
    }

    static final class Data extends SpeciesBlockEntity implements LayeredRoot.Data {
        private List<String> slices = List.of();

        Data(BlockPos pos, BlockState state) { super(pos, state); }

        @Override public List<String> geostep$slices() { return slices; }
        /**
         * List.copyOf keeps later changes to the caller's list from reaching the stored slices.
         */
        @Override public void geostep$setSlices(List<String> slices) { this.slices = List.copyOf(slices); }
    }

    /**
     * Registered only once. The null check in start stops a repeated start in the same JVM from
     * registering the id a second time.
     */
    static Rooty rooty;
    /**
     * Placed above roots so that its RADIUS sets the trunk width the shapes and models use.
     */
    static final BranchBlock BRANCH = new BranchBlock(BlockBehaviour.Properties.of(), new Family(null));
    static final BlockPos POS = new BlockPos(0, 64, 0);

    @BeforeAll
    static void start() {
        StandInLauncher.load();
        if (rooty == null) rooty = Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("dynamictrees", "rooty_dirt"), new Rooty());
    }

    static BlockState layer(String material, int layers) {
        return VerdantLayers.LAYERS.get(material).get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers);
    }

    /** A partial root of the mixed stack's height holding its slices, trunk radius 4 above: what SpeciesMixin.groundedRoots leaves. */
    static BlockState rootOnStack(ServerLevel level, List<String> stack) {
        // MixedLayers.set builds the stack at POS, and its LAYERS value equals the number of
        // slices, 5 for five entries. The root copies that height and the slice names, so decay
        // can later restore the exact stack.
        MixedLayers.set(level, POS, stack, false);
        BlockState existing = level.getBlockState(POS);
        List<String> slices = MixedLayers.slices(level, POS, existing);
        BlockState root = rooty.defaultBlockState().setValue(LayeredRoot.HEIGHT, existing.getValue(TerrainLayerBlock.LAYERS));
        level.setBlock(POS, root, Block.UPDATE_ALL);
        ((LayeredRoot.Data) level.getBlockEntity(POS)).geostep$setSlices(slices);
        // A radius of 4 is 4 sixteenths on each side of the centre, which gives the 0.25..0.75
        // trunk column seen in the shapes and the bark quads.
        level.setBlock(POS.above(), BRANCH.defaultBlockState().setValue(BranchBlock.RADIUS, 4), Block.UPDATE_ALL);
        return root;
    }

    @Test
    void layersCountAsTheirSoilWaterOrTopMaterial() {
        ServerLevel level = new ServerLevel();
        BlockState dirt = layer("dirt", 3);
        // A plain dirt layer counts as dirt both with a level and without one, and its base block
        // is dirt.
        assertEquals(Blocks.DIRT.defaultBlockState(), DynamicTreesSupport.soil(level, POS, dirt));
        assertEquals(Blocks.DIRT.defaultBlockState(), DynamicTreesSupport.soil(dirt));
        assertSame(Blocks.DIRT, DynamicTreesSupport.base(dirt.getBlock()));
        // Farmland keeps the layer's MOISTURE value on the full farmland state.
        assertEquals(Blocks.FARMLAND.defaultBlockState().setValue(TerrainLayerBlock.MOISTURE, 5),
                DynamicTreesSupport.soil(level, POS, layer("farmland", 2).setValue(TerrainLayerBlock.MOISTURE, 5)));
        BlockState wet = layer("grass", 4).setValue(TerrainLayerBlock.WATERLOGGED, true);
        // Waterlogging wins over the material: a wet grass layer counts as water, with or without
        // a level.
        assertEquals(Blocks.WATER.defaultBlockState(), DynamicTreesSupport.soil(level, POS, wet));
        assertEquals(Blocks.WATER.defaultBlockState(), DynamicTreesSupport.soil(wet));

        MixedLayers.set(level, POS, List.of("dirt", "dirt", "sand"), false);
        BlockState stack = level.getBlockState(POS);
        // A mixed stack counts as its top slice, which here is sand, and reading it requires the
        // level.
        assertEquals(Blocks.SAND.defaultBlockState(), DynamicTreesSupport.soil(level, POS, stack));
        // Without a level the top of a stack cannot be read.
        assertEquals(Blocks.AIR.defaultBlockState(), DynamicTreesSupport.soil(stack));
        // The base of a mixed block is the block itself, since it has no single material.
        assertSame(stack.getBlock(), DynamicTreesSupport.base(stack.getBlock()));
        // A state that is not a layer is returned as the very same instance.
        assertSame(Blocks.STONE.defaultBlockState(), DynamicTreesSupport.soil(level, POS, Blocks.STONE.defaultBlockState()));
    }

    @Test
    void partialRootHasTheLayerHeightItsShapesAndDecaysBack() {
        ServerLevel level = new ServerLevel();
        List<String> stack = List.of("stone", "stone", "dirt", "dirt", "grass");
        BlockState root = rootOnStack(level, stack);
        assertTrue(LayeredRoot.partial(root));
        assertFalse(LayeredRoot.partial(rooty.defaultBlockState()));

        // LayeredSoilMixin.capShape with the branch above: a cap of five eighths and the trunk column on it.
        assertEquals(List.of(new AABB(0, 0, 0, 1, 0.625, 1), new AABB(0.25, 0.625, 0.25, 0.75, 1, 0.75)),
                LayeredRoot.shape(root, 4, LayeredRoot.contactHeights(level, POS, root, 4)).toAabbs());
        // A trunk wider than the cell reaches down to a 3-layer neighbour one block lower; air beside it stops nothing.
        level.setBlock(POS.east().below(), layer("dirt", 3), Block.UPDATE_ALL);
        // Worked trace: the cap is 5/8 = 0.625 high for the five-slice stack. A radius of 12 is a
        // half-width of 0.75, so the trunk covers the whole cell above the cap and sticks out 0.25
        // to the east. That strip drops to -1 + 3/8 = -0.625, the top of the three-layer block
        // below the east neighbour.
        assertEquals(List.of(new AABB(0, 0, 0, 1, 0.625, 1), new AABB(0, 0.625, 0, 1, 1, 1), new AABB(1, -0.625, 0, 1.25, 1, 1)),
                LayeredRoot.shape(root, 12, LayeredRoot.contactHeights(level, POS, root, 12)).toAabbs());

        // getDecayBlockState gives the mixed stack of its height; doDecay puts the stored slices back.
        BlockState decayed = LayeredRoot.decay(level, POS, root, rooty.getPrimitiveSoilBlock());
        assertSame(VerdantLayers.MIXED_LAYER.get(), decayed.getBlock());
        assertEquals(5, decayed.getValue(TerrainLayerBlock.LAYERS));
        // Feeding the slices stored in the block entity back through MixedLayers.set reproduces
        // the original five-slice stack exactly.
        MixedLayers.set(level, POS, ((LayeredRoot.Data) level.getBlockEntity(POS)).geostep$slices(), false);
        assertEquals(stack, MixedLayers.slices(level, POS, level.getBlockState(POS)));
        // A root without slices decays to a layer of its primitive soil.
        level.setBlock(POS, root.setValue(LayeredRoot.HEIGHT, 3), Block.UPDATE_ALL);
        // The expected result is the root's primitive soil, dirt, at the root's height of 3.
        assertEquals(layer("dirt", 3), LayeredRoot.decay(level, POS, level.getBlockState(POS), rooty.getPrimitiveSoilBlock()));
    }

    /** A model whose every side is one face of a box of the given height over the cell. */
    static BakedModel box(float top) {
        // A null side gives no quads, so the model has no general quads and only draws its six
        // sided faces.
        return (state, side, random) -> {
            if (side == null) return List.of();
            int[] vertices = new int[32];
            int i = 0;
            // Bits 0, 1 and 2 of corner pick x, y and z. A corner is kept when it lies on the
            // face's side along the face's axis, where (step + 1) / 2 turns -1 and 1 into 0 and 1.
            // Four corners survive per face, and each is written as 8 ints with x, y scaled by
            // top, and z first.
            for (int corner = 0; corner < 8; corner++) {
                int x = corner & 1, y = corner >> 1 & 1, z = corner >> 2;
                if ((side.getStepX() != 0 && x != (side.getStepX() + 1) / 2) || (side.getStepY() != 0 && y != (side.getStepY() + 1) / 2)
                        || (side.getStepZ() != 0 && z != (side.getStepZ() + 1) / 2)) continue;
                vertices[i] = Float.floatToRawIntBits(x);
                vertices[i + 1] = Float.floatToRawIntBits(y * top);
                vertices[i + 2] = Float.floatToRawIntBits(z);
                i += 8;
            }
            return List.of(new BakedQuad(vertices, 0, side, null, true, true));
        };
    }

    /** "side y-from-to x-from-to", y in eighths. */
    static String describe(BakedQuad quad) {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE}, max = {-Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int axis = 0; axis < 2; axis++) {
                // Axis 0 reads int 1 (y) and axis 1 reads int 0 (x) of each vertex, and vertices
                // are 8 ints apart. y is multiplied by 8, so a top at 0.625 prints as 5.0.
                float value = Float.intBitsToFloat(quad.getVertices()[vertex * 8 + 1 - axis]);
                min[axis] = Math.min(min[axis], value);
                max[axis] = Math.max(max[axis], value);
            }
        }
        return quad.getDirection().getName() + " y" + min[0] * 8 + "-" + max[0] * 8 + " x" + min[1] + "-" + max[1];
    }

    /**
     * Naming the record components getModId and getVersion makes their accessors implement the
     * IModInfo methods of those names.
     */
    private record Mod(String getModId, ArtifactVersion getVersion) implements IModInfo { }

    @Test
    void rootModelDrawsTheLayerRunsAndBarkAbove() {
        Map<ModelResourceLocation, BakedModel> models = Minecraft.getInstance().getModelManager().getBakedRegistry();
        // Every layer height from 1 to 8 of the three stack materials gets a box of its own
        // height, so the root model can be assembled from them. The oak log gets a full box.
        for (int layers = 1; layers <= 8; layers++)
            for (String material : List.of("stone", "dirt", "grass")) models.put(BlockModelShaper.stateToModelLocation(layer(material, layers)), box(layers / 8F));
        models.put(BlockModelShaper.stateToModelLocation(Blocks.OAK_LOG.defaultBlockState()), box(1));
        ServerLevel level = new ServerLevel();
        BlockState root = rootOnStack(level, List.of("stone", "stone", "dirt", "dirt", "dirt"));
        BakedModel original = box(1);
        models.put(BlockModelShaper.stateToModelLocation(root), original);

        ModContainer geostep = ModList.get().getModContainerById(VerdantLayers.ID).orElseThrow();
        // ModList also lists a dynamictrees container only while bake runs. finally restores it so
        // that the other tests see the mod alone.
        ModList.of(List.of(geostep, new ModContainer(new Mod("dynamictrees", new DefaultArtifactVersion("1")), BusBuilder.builder().build())));
        try {
            DynamicRootModels.bake(new ModelEvent.ModifyBakingResult(models));
        } finally {
            ModList.of(List.of(geostep));
        }
        BakedModel wrapped = models.get(BlockModelShaper.stateToModelLocation(root));
        ModelData data = wrapped.getModelData(level, POS, root, ModelData.EMPTY);
        RandomSource random = RandomSource.create(0);
        assertEquals(ChunkRenderTypeSet.of(RenderType.cutoutMipped()), wrapped.getRenderTypes(root, random, data));
        // The raised dirt top is not an UP-culled quad; it appears among the general quads checked
        // below.
        assertEquals(List.of(), wrapped.getQuads(root, Direction.UP, random, data, RenderType.cutoutMipped()));

        // Bottom face of the stone run, top of the dirt run lifted by two eighths, sides of both runs, bark sides above.
        List<String> expected = new ArrayList<>(List.of("down y0.0-0.0 x0.0-1.0", "up y5.0-5.0 x0.0-1.0"));
        // Each horizontal side has three quads: the stone run from 0 to 2 eighths, the dirt run
        // from 2 to 5, and bark from 5 to 8 across the trunk's 0.25..0.75 span. East and west
        // faces lie at x 1 or 0, and the bark on them at 0.75 or 0.25.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            String x = side == Direction.EAST ? " x1.0-1.0" : side == Direction.WEST ? " x0.0-0.0" : " x0.0-1.0";
            String bark = side == Direction.EAST ? " x0.75-0.75" : side == Direction.WEST ? " x0.25-0.25" : " x0.25-0.75";
            expected.addAll(List.of(side.getName() + " y0.0-2.0" + x, side.getName() + " y2.0-5.0" + x, side.getName() + " y5.0-8.0" + bark));
        }
        // Both lists are sorted because the order of the quads is not part of what is checked.
        assertEquals(expected.stream().sorted().toList(),
                wrapped.getQuads(root, null, random, data, RenderType.cutoutMipped()).stream().map(DynamicTreesTest::describe).sorted().toList());

        // A full root without slices keeps its own model.
        level.setBlock(POS.north(), rooty.defaultBlockState(), Block.UPDATE_ALL);
        // A full root whose block entity holds no slices gets its model data back unchanged, and
        // its faces are the original model's.
        assertEquals(ModelData.EMPTY, wrapped.getModelData(level, POS.north(), rooty.defaultBlockState(), ModelData.EMPTY));
        assertEquals(original.getQuads(root, Direction.NORTH, random).stream().map(DynamicTreesTest::describe).toList(),
                wrapped.getQuads(root, Direction.NORTH, random, ModelData.EMPTY, null).stream().map(DynamicTreesTest::describe).toList());
    }

    /**
     * Asks a mixin plugin as the game would at start-up: the mod's classes are loaded afresh, so the settings file is
     * read again, and class files are read through files (which renames a file, or hides it by giving null).
     */
    static boolean shouldApply(Class<? extends IMixinConfigPlugin> plugin, String target, String mixin, UnaryOperator<String> files) throws Exception {
        ClassLoader parent = DynamicTreesTest.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(parent) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Only the mod's own package is defined afresh. Everything else, including
                // IMixinConfigPlugin, comes from the parent, so the cast to that interface below
                // still works.
                if (!name.startsWith("dev.verdant.layers.")) return super.loadClass(name, resolve);
                // The per-name lock and the findLoadedClass check define each class only once,
                // because defineClass throws when the same name is defined twice in one loader.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type != null) return type;
                    // Class bytes are read from the parent directly, bypassing files, so the mod's
                    // classes load even when the mapping hides other paths.
                    try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException failure) {
                        throw new ClassNotFoundException(name, failure);
                    }
                }
            }

            @Override public InputStream getResourceAsStream(String name) {
                // Every other resource the plugin reads, such as a target's class file, goes
                // through files. A null hides the resource, and any other name is read from the
                // parent under that name.
                String file = files.apply(name);
                return file == null ? null : parent.getResourceAsStream(file);
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The fresh loader is installed as the context loader only while the plugin is built and
        // asked, and the previous loader is put back in finally.
        thread.setContextClassLoader(fresh);
        try {
            var instance = (IMixinConfigPlugin) fresh.loadClass(plugin.getName()).getConstructor().newInstance();
            // Mixin names are given relative to the mod's mixin package.
            return instance.shouldApplyMixin(target, "dev.verdant.layers.mixin." + mixin);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void mixinPluginAppliesOnlyWithTheSettingOnAndTheTargetPresent() throws Exception {
        var plugin = DynamicTreesMixinPlugin.class;
        UnaryOperator<String> installed = name -> name;
        assertTrue(shouldApply(plugin, "com.dtteam.dynamictrees.block.soil.SoilHelper", "dynamictrees.SoilHelperMixin", installed));
        assertTrue(shouldApply(plugin, "com.dtteam.dynamictrees.tree.species.Species", "dynamictrees.SpeciesMixin", installed));
        assertTrue(shouldApply(plugin, "net.minecraft.world.level.BlockCollisions", "dynamictrees.RootCornerCollisionMixin", installed));
        // A target class that is not there (no stand-in has it) is skipped.
        assertFalse(shouldApply(plugin, "com.dtteam.dynamictrees.systems.genfeature.MoundGenFeature", "dynamictrees.MoundLayerMixin", installed));
        // Without Dynamic Trees the vanilla collision target is present, but the root corners need its SoilBlock.
        UnaryOperator<String> absent = name -> name.startsWith("com/dtteam/") ? null : name;
        assertFalse(shouldApply(plugin, "com.dtteam.dynamictrees.block.soil.SoilHelper", "dynamictrees.SoilHelperMixin", absent));
        assertFalse(shouldApply(plugin, "net.minecraft.world.level.BlockCollisions", "dynamictrees.RootCornerCollisionMixin", absent));

        // The path is relative to the working directory. The earlier bytes and whether the folder
        // existed are recorded first so that finally can put both back as they were.
        Path file = Path.of("config", "geostep-integrations.properties");
        boolean folderExisted = Files.isDirectory(file.getParent());
        byte[] previous = Files.exists(file) ? Files.readAllBytes(file) : null;
        try {
            // Each shouldApply builds a new plugin class, so the file written here is read again.
            // With this snapshot the plugin refuses SoilHelperMixin.
            IntegrationSettings.write(file, new IntegrationSettings.Snapshot(true, false));
            assertFalse(shouldApply(plugin, "com.dtteam.dynamictrees.block.soil.SoilHelper", "dynamictrees.SoilHelperMixin", installed));
            // The other mixins check the setting in their bodies.
            assertTrue(shouldApply(plugin, "com.dtteam.dynamictrees.tree.species.Species", "dynamictrees.SpeciesMixin", installed));
        } finally {
            // An earlier file gets its old bytes back; otherwise the written file is removed,
            // together with the folder if this test created it.
            if (previous != null) Files.write(file, previous);
            else Files.deleteIfExists(file);
            if (!folderExisted) Files.deleteIfExists(file.getParent());
        }
    }
}
