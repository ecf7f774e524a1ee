/*
 * Builds one NeoForge config spec in the static initializer and exposes each entry as a static
 * handle that other code reads with get(), as LayerSnow does with ENABLED. Each comment string
 * documents its key in the generated config file. defineInRange bounds limit what a user may set.
 */
package dev.verdant.layers;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class LayerConfig {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue ENABLED;
    public static final ModConfigSpec.BooleanValue UNDERWATER;
    public static final ModConfigSpec.BooleanValue TERRAIN_VILLAGES;
    public static final ModConfigSpec.IntValue SURFACE_CHANGE;
    public static final ModConfigSpec.IntValue RADIUS;
    public static final ModConfigSpec.IntValue MAX_CHANGE;
    public static final ModConfigSpec.IntValue TERRACE_RADIUS;
    public static final ModConfigSpec.IntValue TERRACE_RISE;
    public static final ModConfigSpec.IntValue TERRACE_CHANGE;

    static {
        // Entries appear in the file in definition order. SURFACE_CHANGE is declared among the
        // fields before RADIUS but is defined last.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ENABLED = builder.comment("Automatically smooth newly generated Overworld terrain. Existing chunks are untouched.")
            .define("generateLayers", true);
        UNDERWATER = builder.comment("Smooth riverbeds and ocean floors using waterlogged layers.")
            .define("underwaterLayers", true);
        TERRAIN_VILLAGES = builder.comment("Place new vanilla villages only on gentle dry Overworld terrain and use shallow soil foundations. Other structures retain their placement rules.")
            .define("terrainAwareVillages", true);
        // RADIUS, MAX_CHANGE and TERRACE_RADIUS keep their keys and ranges so older config files
        // still load. Their own comments mark them as legacy.
        RADIUS = builder.comment("Legacy Gaussian radius retained for configuration compatibility. The bounded surface solver selects its own analysis halo.")
            .defineInRange("smoothingRadius", 3, 1, 6);
        MAX_CHANGE = builder.comment("Legacy setting retained for configuration compatibility; terraceMaxChange controls the new grading pass.")
            .defineInRange("maximumHeightChange", 3, 1, 6);
        TERRACE_RADIUS = builder.comment("Legacy terrace radius retained for configuration compatibility; no radius-squared terrain search is performed by the surface solver.")
            .defineInRange("terraceRadius", 48, 8, 48);
        // Allowed range is 2 to 4 eighths. With the default 3, the grading target described here
        // is 3 - 1 = 2 eighths, which is also the floor.
        TERRACE_RISE = builder.comment("Rise budget in eighths per horizontal block. Surface grading targets one eighth gentler, with a minimum of 2/8; finite radius and protected terrain can retain steeper sections.")
            .defineInRange("terraceRise", 3, 2, 4);
        TERRACE_CHANGE = builder.comment("Maximum cut or fill in blocks for hill reshaping.")
            .defineInRange("terraceMaxChange", 32, 4, 48);
        SURFACE_CHANGE = builder.comment("Maximum local displacement in blocks for constrained surface reconstruction. Bounded 3D profiles preserve cave roofs, openings and cliffs; lower values retain more of the original shape.")
            .defineInRange("surfaceMaxDisplacement", 6, 1, 12);
        // build() runs after every define, and each final field is assigned exactly once above it.
        SPEC = builder.build();
    }
}
