/*
 * Chooses the block step for meshing one chunk: 1 at quality 3 or within one chunk past the native
 * radius, else the smallest power of two up to 16 that meets the quality's pixel target, at least
 * the settings' step, then shifted by pressure beyond four chunks.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.lod.DistantLodSettings;

final class LodDetail {
    static int step(double x, double z, int cx, int cz, int nativeRadius, int pixels, double fov, int pressure) {
        if (DistantLodSettings.quality() == 3) return 1;
        // Distance from the camera to the nearest edge of the chunk square; zero when inside it.
        double dx = Math.max(0, Math.max(cx * 16d - x, x - (cx * 16d + 16)));
        double dz = Math.max(0, Math.max(cz * 16d - z, z - (cz * 16d + 16)));
        double distance = Math.hypot(dx, dz);
        if (distance <= (nativeRadius + 1) * 16) return 1;
        double blockPixels = Math.max(240, pixels) / (2 * Math.tan(Math.toRadians(Math.clamp(fov, 30, 110)) * 0.5)
                * Math.max(1, distance));
        int screen = 1;
        double target = (new double[]{6, 4, 3})[DistantLodSettings.quality()];
        while (screen < 16 && blockPixels * screen * 2 <= target) screen *= 2;
        int result = Math.max(screen, DistantLodSettings.renderStep(x, z, cx, cz, nativeRadius));
        if (distance > (nativeRadius + 4) * 16) result = Math.min(16, result << pressure);
        return result;
    }
}
