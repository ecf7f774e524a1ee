package dev.verdant.layers;

import static dev.verdant.layers.DynamicTreesTest.shouldApply;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.verdant.layers.compat.OptionalClientMixinPlugin;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J22: blades on grass layers, and the plugin that applies the Grassier Grass mixins. */
class GrassierGrassTest {
    private static final String RENDER = "com.leonardoinc22.shortgrass.client.render.";

    @BeforeAll
    static void start() {
        StandInLauncher.load();
    }

    @Test
    void mixinsApplyOnlyWhenTheMesherMethodsExist() throws Exception {
        var plugin = OptionalClientMixinPlugin.class;
        assertTrue(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin", name -> name));
        assertTrue(shouldApply(plugin, RENDER + "GrassSectionBuilder", "grassier.GrassSectionMixin", name -> name));
        assertFalse(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin",
                name -> name.startsWith("com/leonardoinc22/") ? null : name));
        // Another version whose builder lacks the two methods: the geometry's class file stands in its place.
        String builder = (RENDER + "GrassSectionBuilder").replace('.', '/') + ".class";
        assertFalse(shouldApply(plugin, RENDER + "GrassGeometry", "grassier.GrassGeometryMixin",
                name -> name.equals(builder) ? (RENDER + "GrassGeometry").replace('.', '/') + ".class" : name));
    }
}
