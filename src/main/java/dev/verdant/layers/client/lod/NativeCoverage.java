/*
 * Reports whether the game's own renderer already shows a chunk. It returns false when a system
 * property is set, when there is no level or player, when the chunk lies outside the native
 * distance, or when it is not loaded at full status. Otherwise it collects the sections holding
 * sampled surface and ocean floor heights and requires each of them to be compiled.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.lod.DistantLodSettings;

import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

final class NativeCoverage {
    static boolean ready(int chunkX, int chunkZ) {
        if (Boolean.getBoolean("geostep.lod.verifyOnly")) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return false;
        if (!DistantLodSettings.insideNative(chunkX, chunkZ,
                mc.player.getX(), mc.player.getZ(), mc.options.getEffectiveRenderDistance())) return false;
        var full = mc.level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
        if (full == null) return false;
        HashSet<Integer> sections = new HashSet<>();
        // The samples form a 4 by 4 grid at offsets 2, 6, 10 and 14 within the chunk.
        for (int z = 2; z < 16; z += 4) {
            for (int x = 2; x < 16; x += 4) {
                int surface = full.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                int floor = full.getHeight(Heightmap.Types.OCEAN_FLOOR, x, z);
                sections.add(Math.floorDiv(surface, 16));
                sections.add(Math.floorDiv(floor, 16));
            }
        }
        BlockPos.MutableBlockPos origin = new BlockPos.MutableBlockPos();
        for (int section : sections) {
            // Sections outside the chunk's range are skipped rather than failing the check.
            if (section < full.getMinSection() || section >= full.getMaxSection()) continue;
            origin.set(chunkX * 16, section * 16, chunkZ * 16);
            if (!mc.levelRenderer.isSectionCompiled(origin)) return false;
        }
        return true;
    }
}
