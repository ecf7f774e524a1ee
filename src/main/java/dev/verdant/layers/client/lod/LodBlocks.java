/*
 * Decides which block states the detailed view draws as full block models rather than as terrain
 * material. The state-only check is cached per state. It rejects air, invisible shapes, fluids,
 * layer and snow blocks, states with the layered HEIGHT property, leaves, plants, vines and blocks
 * from the dynamictrees namespaces, then accepts only states with no terrain material. The
 * chunk-aware check also accepts material-bearing states at or above their column's surface.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainMaterials;
import dev.verdant.layers.compat.LayeredRoot;
import dev.verdant.layers.lod.VoxelChunk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.GrowingPlantBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.state.BlockState;

final class LodBlocks {
    /**
     * One answer per state, computed atomically by computeIfAbsent so concurrent callers share it;
     * nothing is ever removed.
     */
    private static final Map<BlockState, Boolean> MODELS = new ConcurrentHashMap<>();

    static boolean model(BlockState state) {
        return MODELS.computeIfAbsent(state, s -> {
            Block b = s.getBlock();
            if (s.isAir() || s.getRenderShape() == RenderShape.INVISIBLE || b instanceof LiquidBlock
                    || b instanceof TerrainLayerBlock || b instanceof SnowLayerBlock
                    || s.hasProperty(LayeredRoot.HEIGHT) || s.is(BlockTags.LEAVES) || b instanceof LeavesBlock
                    || b instanceof BushBlock || b instanceof BambooStalkBlock || b instanceof CactusBlock
                    || b instanceof SugarCaneBlock || b instanceof GrowingPlantBlock || b instanceof VineBlock)
                return false;
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(b);
            if (id.getNamespace().equals("dynamictrees") || id.getNamespace().equals("dynamictreesplus"))
                return false;
            return TerrainMaterials.material(s) == null;
        });
    }

    /**
     * x and z are column coordinates inside the chunk; columns outside 0 to 15, a surface array
     * that isn't 256 long, or a layer block all give false.
     */
    static boolean model(VoxelChunk chunk, int x, int y, int z, BlockState state) {
        if (model(state)) return true;
        if (x < 0 || x >= 16 || z < 0 || z >= 16 || chunk.surface8().length != 256
                || state.getBlock() instanceof TerrainLayerBlock) return false;
        // Surface heights are kept in eighths of a block, one per column, indexed z * 16 + x.
        int ground = chunk.surface8()[z * 16 + x];
        // A surface exactly at the bottom or top bound is rejected; e.g. minY 0, height 64 allows
        // 1 to 511, and ground 200 accepts y 25 (200) but not y 24 (192).
        return ground > chunk.minY() * 8
                && ground < (chunk.minY() + chunk.height()) * 8
                && y * 8 >= ground
                && TerrainMaterials.material(state) != null;
    }
}
