/*
 * Orders chunk keys for loading: chunks in the 16 by 16 square around a center chunk come first by
 * camera distance, then chunks within the native radius plus two, then the rest weighted by where
 * they lie against the look direction.
 */
package dev.verdant.layers.client.lod;

import net.minecraft.world.level.ChunkPos;

final class LodStartupPlan {
    static boolean inside(int x, int z, int centerX, int centerZ) {
        // The square spans center minus 8 through center plus 7 on each axis, so 16 chunks per
        // side.
        return x >= centerX - 8 && x < centerX + 8
                && z >= centerZ - 8 && z < centerZ + 8;
    }

    static double priority(long key, double cameraX, double cameraZ,
                           double lookX, double lookZ, int nativeRadius,
                           int centerX, int centerZ) {
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        double dx = x * 16.0 + 8.0 - cameraX;
        double dz = z * 16.0 + 8.0 - cameraZ;
        double distance = Math.hypot(dx, dz);
        if (inside(x, z, centerX, centerZ)) return distance;
        if (distance <= (nativeRadius + 2) * 16) return 1_000_000.0 + distance;
        // The dot product is divided only by distance, so it is a cosine only when the look vector
        // has unit length; e.g. 100 blocks behind the camera gives 2,000,000 plus 8 times 100,
        // which is 2,000,800.
        double dot = distance < 1.0 ? 1.0 : (dx * lookX + dz * lookZ) / distance;
        return 2_000_000.0 + distance * (dot > 0.45 ? 1.0 : dot > 0.0 ? 4.0 : 8.0);
    }

    static double coveragePriority(long key, double cameraX, double cameraZ,
                                   int centerX, int centerZ) {
        int x = ChunkPos.getX(key);
        int z = ChunkPos.getZ(key);
        double distance = Math.hypot(x * 16.0 + 8.0 - cameraX,
                z * 16.0 + 8.0 - cameraZ);
        return inside(x, z, centerX, centerZ) ? distance : 1_000_000.0 + distance;
    }
}
