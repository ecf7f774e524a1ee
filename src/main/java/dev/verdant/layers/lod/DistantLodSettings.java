package dev.verdant.layers.lod;

import dev.verdant.layers.IntegrationSettings;

import java.nio.file.Path;
import java.util.Properties;

/**
 * The distant-terrain settings in config/geostep-lod.properties, read once on first use. Absent or
 * invalid values take the defaults. Loads no client class, so the server reads it too.
 */
public final class DistantLodSettings {
    private static final Properties VALUES = IntegrationSettings.properties(Path.of("config", "geostep-lod.properties"));
    private static final boolean LEGACY = flag("legacy"), ENABLED = flag("enabled"), TREES = flag("trees"), SHADERS = flag("shaders");
    private static final int EXTRA_CHUNKS = number("extraChunks", 64, 0, LodServer.RADIUS / 16), QUALITY = number("quality", 1, 0, 3);
    private static final Mode MODE = VALUES.getProperty("mode", "").trim().equalsIgnoreCase("surface") ? Mode.SURFACE : Mode.FULL;
    /** The client's render distance in chunks, told each tick; 0 until then. */
    private static volatile int nativeChunks;

    /** SURFACE meshes only the terrain surface; FULL meshes every captured block. */
    public enum Mode { SURFACE, FULL }

    private DistantLodSettings() { }

    /** Whether the mod's own distant terrain (server snapshots and client renderer) runs at all. */
    public static boolean legacyAvailable() { return LEGACY; }
    public static boolean enabled() { return ENABLED; }
    public static Mode mode() { return MODE; }
    /** Chunks drawn beyond the native render distance. */
    public static int extraChunks() { return EXTRA_CHUNKS; }
    public static boolean trees() { return TREES; }
    /** 0 to 3; 3 draws every chunk at full detail. */
    public static int quality() { return QUALITY; }
    public static boolean shaders() { return SHADERS; }
    public static void nativeDistance(int chunks) { nativeChunks = chunks; }
    public static int radius() { return radius(nativeChunks); }

    /** In blocks, never past the 2560 blocks the server serves. */
    public static int radius(int nativeChunks) { return Math.min(LodServer.RADIUS, (nativeChunks + EXTRA_CHUNKS) * 16); }

    /** Whether the chunk's centre lies within the native render distance of the player. */
    public static boolean insideNative(int cx, int cz, double px, double pz, int renderDistance) {
        return Math.hypot(cx * 16 + 8 - px, cz * 16 + 8 - pz) <= renderDistance * 16;
    }

    /** Mesh step for the chunk: 1 up to 256 blocks past the native radius, then doubling every 256 * step blocks, at most 16. */
    public static int renderStep(double x, double z, int cx, int cz, int nativeRadius) { return step(x, z, cx, cz, nativeRadius, 1); }

    /** Like renderStep but at least 2. */
    public static int treeStep(double x, double z, int cx, int cz, int nativeRadius) { return step(x, z, cx, cz, nativeRadius, 2); }

    private static int step(double x, double z, int cx, int cz, int nativeRadius, int step) {
        double dx = Math.max(0, Math.max(cx * 16d - x, x - (cx * 16d + 16)));
        double dz = Math.max(0, Math.max(cz * 16d - z, z - (cz * 16d + 16)));
        double beyond = Math.hypot(dx, dz) - nativeRadius * 16d;
        while (step < 16 && beyond > step * 256d) step *= 2;
        return step;
    }

    private static boolean flag(String key) { return IntegrationSettings.flag(VALUES, key); }

    private static int number(String key, int fallback, int min, int max) {
        try {
            return Math.clamp(Integer.parseInt(VALUES.getProperty(key, "").trim()), min, max);
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }
}
