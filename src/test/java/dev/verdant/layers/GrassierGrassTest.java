/*
 * Checks GrassierGrassSupport's grass test and blade-base height on a ServerLevel, and checks when
 * OptionalClientMixinPlugin applies the two renderer mixins. The BeforeAll hook loads
 * StandInLauncher once, before either test. The plugin checks reuse DynamicTreesTest.shouldApply
 * with a function over slash-separated class-file paths. That function either returns the path it
 * is given, returns null to hide a class, or returns another class's path to serve that file in
 * its place.
 */
package dev.verdant.layers;

import static dev.verdant.layers.DynamicTreesTest.shouldApply;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.verdant.layers.compat.GrassierGrassSupport;
import dev.verdant.layers.compat.OptionalClientMixinPlugin;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Blades on grass layers, and the plugin that applies the Grassier Grass mixins. */
class GrassierGrassTest {
    /**
     * Dotted package prefix of the renderer classes the mixins target; tests append a class name
     * and turn dots into slashes when they need a class-file path.
     */
    private static final String RENDER = "com.leonardoinc22.shortgrass.client.render.";

    @BeforeAll
    static void start() {
        StandInLauncher.load();
    }

    @Test
    void dryGrassLayersCountAsGrassAndBladeBasesFollowTheSurface() {
        // GrassGeometryMixin.includeLayers and GrassSectionMixin.layerSurface ask about the block under the blades.
        BlockState grass = DynamicTreesTest.layer("grass", 3);
        assertTrue(GrassierGrassSupport.grass(grass));
        // Only a dry grass layer counts: the waterlogged copy, a dirt layer and a full grass block
        // all give false.
        assertFalse(GrassierGrassSupport.grass(grass.setValue(TerrainLayerBlock.WATERLOGGED, true)));
        assertFalse(GrassierGrassSupport.grass(DynamicTreesTest.layer("dirt", 3)));
        assertFalse(GrassierGrassSupport.grass(Blocks.GRASS_BLOCK.defaultBlockState()));

        // GrassSectionMixin.groundBlades: the blade base at a grass layer, at a plant on a layer, and elsewhere.
        ServerLevel level = new ServerLevel();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(0, 64, 0);
        level.setBlock(pos, grass, Block.UPDATE_ALL);
        // A grass layer of height 3 puts the base at 0.375, which is 3 of 8 layers, in place of
        // the default 1F passed in.
        assertEquals(0.375F, GrassierGrassSupport.bladeBase(level, pos, 1F));
        level.setBlock(pos.set(1, 64, 0), DynamicTreesTest.layer("dirt", 5), Block.UPDATE_ALL);
        // pos now points at the plant at y 65, so the base comes from the dirt layer of height 5
        // below it: 5 of 8 is 0.625.
        level.setBlock(pos.set(1, 65, 0), Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(0.625F, GrassierGrassSupport.bladeBase(level, pos, 1F));
        level.setBlock(pos.set(2, 64, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // Over stone neither case applies, and the passed default 1F comes back unchanged.
        assertEquals(1F, GrassierGrassSupport.bladeBase(level, pos, 1F));
    }

    @Test
    void mixinsApplyOnlyWhenTheMesherMethodsExist() throws Exception {
        var plugin = OptionalClientMixinPlugin.class;
        // With the identity function every class file is found under its own name, so both mixins
        // apply.
        assertTrue(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin", name -> name));
        assertTrue(shouldApply(plugin, RENDER + "GrassSectionBuilder", "grassier.GrassSectionMixin", name -> name));
        // Hiding every class under that package leaves the geometry mixin without its target, so
        // it is refused.
        assertFalse(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin",
                name -> name.startsWith("com/leonardoinc22/") ? null : name));
        // Another version whose builder lacks the two methods: the geometry's class file stands in its place.
        String builder = (RENDER + "GrassSectionBuilder").replace('.', '/') + ".class";
        // The geometry mixin is refused even though its own class is found, so its decision also
        // depends on the builder's methods.
        assertFalse(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin",
                name -> name.equals(builder) ? (RENDER + "GrassGeometry").replace('.', '/') + ".class" : name));
    }
}
