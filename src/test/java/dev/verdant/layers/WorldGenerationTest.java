package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.junit.jupiter.api.Test;

/**
 * World-generation smoothing on a made-up Overworld area of 5 by 5 chunks around chunk 0, 0, run
 * through what the generation mixins run, in the order the host reaches them.
 */
class WorldGenerationTest {
    private static final BlockPos BOULDER = new BlockPos(14, 65, 6);

    /** Top block y of the area: a hill rising two blocks a column to 76, a lake bed at 60, grass at 64. */
    private static int ground(int x, int z) {
        return lake(x, z) ? 60 : 64 + Math.max(0, 12 - 2 * Math.max(Math.abs(x - 3), Math.abs(z - 4)));
    }

    /** The lake fills y 61 to 63 over the columns within two of 12, 12; the ring around it is its bank. */
    private static boolean lake(int x, int z) {
        return Math.max(Math.abs(x - 12), Math.abs(z - 12)) <= 2;
    }

    /** Grass on three dirt over stone, sand under the lake, and a snowy biome over x and z 0 to 7. */
    private static ServerLevel terrain() {
        ServerLevel level = new ServerLevel();
        for (int x = -32; x < 48; x++) for (int z = -32; z < 48; z++) {
            int top = ground(x, z);
            for (int y = 40; y < 64 || y <= top; y++) {
                Block block = y > top ? Blocks.WATER : y == top && !lake(x, z) ? Blocks.GRASS_BLOCK
                        : y > top - 4 ? lake(x, z) ? Blocks.SAND : Blocks.DIRT : Blocks.STONE;
                BlockPos pos = new BlockPos(x, y, z);
                level.getChunkAt(pos).setBlockState(pos, block.defaultBlockState(), false);
            }
        }
        for (int quartX = 0; quartX < 2; quartX++) for (int quartZ = 0; quartZ < 2; quartZ++)
            level.getChunk(0, 0).setBiome(quartX, quartZ, Holder.direct(new Biome(-0.5F, true)));
        return level;
    }

    /**
     * Noise snapshot and carved snapshot of every chunk, grading of the 3 by 3 around the middle,
     * decoration dropping a boulder on the middle chunk's flat ground, then the middle's coverage.
     */
    private static void generate(ServerLevel level) {
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) TerrainSmoothing.captureHeights(level.getChunk(x, z));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++)
            if (level.dimension().equals(Level.OVERWORLD) && LayerConfig.ENABLED.get()) TerrainSmoothing.captureCarvedHeights(level.getChunk(x, z));
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0), 2);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            TerrainSmoothing.gradeSurface(region, region.getChunk(x, z, ChunkStatus.CARVERS));
        region.setBlock(BOULDER, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        TerrainSmoothing.finishCoverage(region, level.getChunk(0, 0));
    }

    /** The column's top terrain block, under any snow. */
    private static BlockPos top(ServerLevel level, int x, int z) {
        BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z) - 1, z);
        return level.getBlockState(top).is(Blocks.SNOW) ? top.below() : top;
    }

    private static <T> void roundTrip(LevelChunk chunk, Supplier<AttachmentType<T>> type) {
        T value = chunk.getData(type);
        Codec<T> codec = type.get().codec();
        assertFalse(((List<?>) value).isEmpty());
        assertEquals(value, codec.parse(NbtOps.INSTANCE, codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow()).getOrThrow());
    }

    @Test
    void newTerrainBecomesPartialLayersThatFollowTheGround() {
        StandInLauncher.load();
        ServerLevel level = terrain();
        generate(level);
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            BlockPos top = top(level, x, z);
            BlockState cap = level.getBlockState(top);
            assertTrue(cap.getBlock() instanceof TerrainLayerBlock && cap.getValue(TerrainLayerBlock.LAYERS) < 8, "partial cap at " + top);
            int offLake = Math.max(Math.abs(x - 12), Math.abs(z - 12));
            if (offLake <= 2) {
                assertTrue(cap.getValue(TerrainLayerBlock.WATERLOGGED) && TerrainWater.waterTop(level.getChunk(0, 0), top) == 64
                        && level.getBlockState(top.atY(64)).isAir(), "lake keeps its water plane at " + top);
            } else if (offLake == 3) {
                assertTrue(level.getFluidState(top).isEmpty() && level.getFluidState(top.above()).isEmpty(), "dry bank at " + top);
            }
            assertEquals(x < 8 && z < 8, level.getBlockState(top.above()).is(Blocks.SNOW), "snow only in the snowy biome at " + top);
            if (((TerrainLayerBlock) cap.getBlock()).material.equals("grass")) {
                assertTrue(level.getBlockState(top.below()).is(Blocks.GRASS_BLOCK) && level.getBlockState(top.below(2)).is(Blocks.DIRT)
                        && level.getBlockState(top.below(3)).is(Blocks.DIRT), "grass foundation under " + top);
            }
        }
        // Down the hill from its peak, the surface in eighths falls at every column, by less than
        // the raw two blocks, and stays within the six blocks the reconstruction may move it.
        int previous = Integer.MAX_VALUE;
        for (int x = 3; x <= 12; x++) {
            BlockPos top = top(level, x, 4);
            int height = top.getY() * 8 + level.getBlockState(top).getValue(TerrainLayerBlock.LAYERS);
            assertTrue(height < previous && previous - height < 16 || x == 3, "slope at x " + x);
            assertTrue(Math.abs(height - (ground(x, 4) + 1) * 8) <= 48, "within the displacement at x " + x);
            previous = height;
        }
        // A ground limit of zero leaves a flat column at its own height, 70 blocks in eighths.
        assertEquals(70 * 8, TerrainSmoothing.terrainTarget(0, 0, 3, 0, (a, b) -> 70));
        assertTrue(level.getBlockState(BOULDER).is(VerdantLayers.LAYERS.get("mossy_cobblestone").get()), "the boulder is capped");
        LevelChunk middle = level.getChunk(0, 0);
        for (var type : List.of(VerdantLayers.ORIGINAL_HEIGHTS, VerdantLayers.ORIGINAL_WATER_HEIGHTS, VerdantLayers.CARVED_HEIGHTS,
                VerdantLayers.SURFACE_PROFILES, VerdantLayers.GRADED_HEIGHTS, VerdantLayers.ROAD_HEIGHTS)) roundTrip(middle, type);
        roundTrip(middle, VerdantLayers.CARVED_MATERIALS);
        roundTrip(middle, VerdantLayers.ROAD_MATERIALS);
    }

    @Test
    void generationLeavesTheTerrainAloneWhenSwitchedOff() {
        StandInLauncher.load();
        ServerLevel level = terrain(), untouched = terrain();
        untouched.setBlock(BOULDER, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        LayerConfig.ENABLED.set(false);
        try {
            generate(level);
        } finally {
            LayerConfig.ENABLED.set(true);
        }
        for (int x = -32; x < 48; x++) for (int z = -32; z < 48; z++) for (int y = 40; y < 80; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            assertEquals(untouched.getBlockState(pos), level.getBlockState(pos), pos.toString());
        }
    }
}
