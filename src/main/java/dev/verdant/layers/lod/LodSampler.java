package dev.verdant.layers.lod;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainMaterials;
import dev.verdant.layers.VerdantLayers;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Samples a tile's node grid from the level's terrain (layout in LodTile and LodGpu.groundedNodes).
 */
final class LodSampler {
    private final ServerLevel level;

    LodSampler(ServerLevel level) { this.level = level; }

    /**
     * Called on a sampler thread, which waits while the level is read on the server thread.
     */
    LodTile sample(LodTile.Key key) throws Exception {
        return new LodTile(key, level.getSeaLevel(), CompletableFuture.supplyAsync(() -> nodes(key), level.getServer()).get());
    }

    /**
     * Per node: surface height in eighths, (biome id + 1) << 8 | material (1 + its index in
     * VerdantLayers.LAYERS, 0 for none), grass colour and water colour. Nodes are width / 8 apart,
     * both edges included.
     */
    private int[] nodes(LodTile.Key key) {
        int[] nodes = new int[LodTile.VALUES];
        List<String> materials = List.copyOf(VerdantLayers.LAYERS.keySet());
        var biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
        BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
        for (int z = 0; z < LodTile.GRID; z++)
            for (int x = 0; x < LodTile.GRID; x++) {
                int wx = key.x() + x * key.width() / 8, wz = key.z() + z * key.width() / 8, index = (z * LodTile.GRID + x) * 4;
                LevelChunk chunk = level.getChunk(wx >> 4, wz >> 4);
                int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, wx & 15, wz & 15);
                // Like groundedNodes: the first material block at most 64 below the motion-blocking
                // top; without one, the top of that block.
                nodes[index] = top * 8 + 8;
                for (int y = top; y >= Math.max(level.getMinBuildHeight(), top - 64); y--) {
                    BlockState state = chunk.getBlockState(position.set(wx, y, wz));
                    String material = TerrainMaterials.material(state);
                    if (material != null) {
                        nodes[index] = y * 8 + (state.getBlock() instanceof TerrainLayerBlock ? state.getValue(TerrainLayerBlock.LAYERS) : 8);
                        nodes[index + 1] = materials.indexOf(material) + 1;
                        break;
                    }
                }
                Biome biome = chunk.getNoiseBiome(wx >> 2, top >> 2, wz >> 2).value();
                nodes[index + 1] |= (biomes.getId(biome) + 1) << 8;
                nodes[index + 2] = biome.getGrassColor(wx, wz);
                nodes[index + 3] = biome.getWaterColor();
            }
        return nodes;
    }
}
