/*
 * Decides whether a tree at a soil position should get a buried root by checking the block's
 * material, nearby water, structure-protected terrain and the chunk's pending surface data. Layer
 * blocks of a soil material qualify outright. Full soil blocks qualify only when a pending cap or
 * pending surface for their column ends partway through them.
 */
package dev.verdant.layers;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.LevelSimulatedReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * Decides whether a tree placed on layered soil needs a buried root block.
 */
public final class TreeRootSupport {
    private TreeRootSupport() {
    }

    /** True for dry soil layers, or soil with a pending partial surface, outside structure terrain. */
    public static boolean needsBuriedRoot(LevelSimulatedReader level, BlockPos pos) {
        // Only a LevelReader can reach chunk data, so every other simulated reader gets false.
        if (!(level instanceof LevelReader reader)) {
            return false;
        }
        BlockState state = reader.getBlockState(pos);
        if (!state.getFluidState().isEmpty() || reader.getFluidState(pos.above()).is(FluidTags.WATER)) {
            return false;
        }
        Block block = state.getBlock();
        if (block instanceof TerrainLayerBlock terrain) {
            if (terrain instanceof MixedTerrainLayerBlock) {
                // A mixed block is judged by the material on its top.
                terrain = (TerrainLayerBlock) MixedLayers.topState(reader, pos, state).getBlock();
            }
            if (!terrain.isSoil()) {
                return false;
            }
        } else {
            String material = TerrainMaterials.material(state);
            if (material == null || !VerdantLayers.LAYERS.get(material).get().isSoil()
                    || state.hasBlockEntity()) {
                return false;
            }
        }
        // With false the chunk is neither loaded nor generated here, and a null result means no
        // root.
        ChunkAccess chunk = reader.getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.EMPTY, false);
        if (chunk == null || chunk.getData(VerdantLayers.STRUCTURE_TERRAIN).contains(pos.asLong())) {
            return false;
        }
        // Layer blocks qualify directly; full blocks only when a pending cap or
        // surface ends partway through this block.
        if (block instanceof TerrainLayerBlock) {
            return true;
        }
        // Column index z * 16 + x within the chunk, the layout both pending lists use.
        int column = Math.floorMod(pos.getZ(), 16) * 16 + Math.floorMod(pos.getX(), 16);
        List<Integer> caps = chunk.getData(VerdantLayers.PENDING_CAPS);
        // Caps are read only when the list holds one entry per column.
        if (caps.size() == 256 && matches(caps.get(column), pos.getY())) {
            return true;
        }
        List<Integer> surfaces = chunk.getData(VerdantLayers.PENDING_SURFACES);
        for (int i = 0; i + 1 < surfaces.size(); i += 2) {
            if (surfaces.get(i) == column && matches(surfaces.get(i + 1), pos.getY())) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(int surface, int layerY) {
        // Heights are in eighths: surface 509 ends 5/8 of the way into block y 63, so it matches
        // 63; 512 ends on a whole block and never matches.
        return surface != Integer.MIN_VALUE && Math.floorMod(surface, 8) != 0
                && Math.floorDiv(surface - 1, 8) == layerY;
    }
}
