/*
 * Works out, for one voxel chunk, how deep the ground mesh must reach. The constructor scans a 20
 * by 20 area of columns, the chunk plus a two-column halo, for each column's ground top, then sets
 * each floor to the lowest top within two columns, lowered by DEPTH. minY and maxY give the Y
 * range that LodStructures walks, and floor gives the per-column cutoff below which blocks are
 * skipped.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainMaterials;
import dev.verdant.layers.compat.LayeredRoot;
import dev.verdant.layers.lod.VoxelChunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

final class LodSurfaceWindow {
    private static final int DEPTH = 16;
    /**
     * Both arrays are indexed through index and cover X and Z from -2 to 17.
     */
    private final int[] tops = new int[20 * 20];
    private final int[] floors = new int[20 * 20];
    private final int bottom;
    private final int top;

    private static int index(int x, int z) {
        // Clamping makes any out-of-range coordinate read the nearest edge column; e.g. (20, -5)
        // reads (17, -2), which is index 19.
        return (Math.clamp(z, -2, 17) + 2) * 20 + Math.clamp(x, -2, 17) + 2;
    }

    LodSurfaceWindow(VoxelChunk chunk) {
        // highest rises to two above the topmost non-empty block of any column, halo included, and
        // lowest falls to the lowest floor.
        int highest = chunk.minY() + 1;
        int lowest = chunk.minY() + chunk.height();
        for (int z = -2; z < 18; z++) {
            for (int x = -2; x < 18; x++) {
                boolean halo = x < 0 || x >= 16 || z < 0 || z >= 16;
                // A column with no qualifying ground keeps its top at the chunk's minimum Y.
                int columnTop = chunk.minY();
                boolean topFound = false;
                boolean visible = false;
                for (int y = chunk.minY() + chunk.height() - 1; y >= chunk.minY(); y--) {
                    int id = chunk.state(x, y, z);
                    if (id == 0) continue;
                    if (!topFound) {
                        highest = Math.max(highest, y + 2);
                        topFound = true;
                    }
                    // In the halo, a block with the same block directly above it is skipped.
                    int outsideId = halo ? chunk.state(x, y + 1, z) : 0;
                    if (halo && id == outsideId) continue;
                    BlockState state = Block.stateById(id);
                    // Bedrock in the lowest five rows counts as ground even without a terrain
                    // material.
                    boolean exposedSlab = state.is(Blocks.BEDROCK) && y < chunk.minY() + 5;
                    boolean paintedSurface = TerrainMaterials.material(state) != null
                            || state.hasProperty(LayeredRoot.HEIGHT);
                    if (!exposedSlab && !paintedSurface) continue;
                    // Blocks drawn as models, and those without a terrain top, do not count as ground.
                    if (!exposedSlab && LodBlocks.model(chunk, x, y, z, state)) continue;
                    if (!exposedSlab && VoxelMesh.terrainTop(state) == 0) continue;
                    // Inside the chunk, the first qualifying block found from above sets the top
                    // and ends the scan.
                    if (!halo) {
                        columnTop = y + 1;
                        visible = true;
                        break;
                    }
                    BlockState outside = Block.stateById(outsideId);
                    boolean exposed = state.getBlock() instanceof TerrainLayerBlock
                            || state.hasProperty(LayeredRoot.HEIGHT)
                            || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)
                            || state.is(Blocks.MYCELIUM)
                            || outside.isAir() || !outside.getFluidState().isEmpty();
                    if (!exposed) continue;
                    // Halo columns keep scanning down, so the top ends at the lowest exposed
                    // qualifying block.
                    columnTop = visible ? Math.min(columnTop, y + 1) : y + 1;
                    visible = true;
                }
                tops[index(x, z)] = columnTop;
            }
        }
        // Each column's floor is the lowest top within two columns around it,
        // lowered by DEPTH and kept above the chunk's minimum Y.
        for (int z = -2; z < 18; z++) {
            for (int x = -2; x < 18; x++) {
                int floor = tops[index(x, z)];
                for (int dz = -2; dz <= 2; dz++) {
                    for (int dx = -2; dx <= 2; dx++) {
                        floor = Math.min(floor, tops[index(x + dx, z + dz)]);
                    }
                }
                // e.g. a lowest nearby top of 70 gives a floor of 54, never below the chunk's
                // minimum.
                floor = Math.max(chunk.minY(), floor - DEPTH);
                floors[index(x, z)] = floor;
                lowest = Math.min(lowest, floor);
            }
        }
        bottom = lowest;
        // The window is at least one block tall and never passes the chunk's top.
        top = Math.min(chunk.minY() + chunk.height(), Math.max(highest, lowest + 1));
    }

    int minY() {
        return bottom;
    }

    int maxY() {
        return top;
    }

    int floor(int x, int z, int stride) {
        int result = floors[index(x, z)];
        if (stride > 1) {
            // With a coarser step, also take the floors of the cardinal neighbours one step away.
            result = Math.min(result, floors[index(Math.clamp(x - stride, -1, 16), z)]);
            result = Math.min(result, floors[index(Math.clamp(x + stride, -1, 16), z)]);
            result = Math.min(result, floors[index(x, Math.clamp(z - stride, -1, 16))]);
            result = Math.min(result, floors[index(x, Math.clamp(z + stride, -1, 16))]);
        }
        return result;
    }
}
