/*
 * Runs the village hooks against a synthetic graded Overworld slope in the order the host would
 * reach them. gradedSlope builds the terrain, takes both height snapshots of all 25 chunks and
 * grades the middle nine. suitable feeds a stub noise generator and a single-biome source into the
 * site check. The two placement tests each set VillagePlacement.OFFSET and ROAD before placing a
 * piece and remove them in a finally block, so no later placement inherits that state.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockMatchTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.ProcessorRule;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.loading.StandInLauncher;

import org.junit.jupiter.api.Test;

/**
 * What the village mixins call, in the host's order, on a made-up Overworld slope of 5 by
 * 5 chunks whose middle 3 by 3 are graded (the surface waits in pending caps until coverage).
 */
class VillagesTest {
    /**
     * Chunk 0, 0 over the full build height from -64 to 319, used as the clipping box for
     * placement, the snapshot and the foundation support, so each one only touches the middle
     * chunk.
     */
    private static final BoundingBox CHUNK = new BoundingBox(0, -64, 0, 15, 319, 15);

    /** Grass on three dirt over stone, rising a block every two columns eastward. */
    private static ServerLevel gradedSlope() {
        ServerLevel level = new ServerLevel();
        for (int x = -32; x < 48; x++) for (int z = -32; z < 48; z++) {
            // At x -32 and -31 the top is 64, at -30 it is 65, and at x 47 it reaches 64 + 39 =
            // 103; x + 32 is never negative, so the slope rises one block per two columns across
            // the whole area.
            int top = 64 + Math.floorDiv(x + 32, 2);
            for (int y = 40; y <= top; y++) {
                // The top block is grass, the three blocks below it (y > top - 4) are dirt, and
                // everything down to y 40 is stone.
                Block block = y == top ? Blocks.GRASS_BLOCK : y > top - 4 ? Blocks.DIRT : Blocks.STONE;
                level.getChunkAt(new BlockPos(x, y, z)).setBlockState(new BlockPos(x, y, z), block.defaultBlockState(), false);
            }
        }
        // Both snapshots cover every chunk of the 5 by 5 before any grading starts, noise pass
        // first, then carved pass.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) TerrainSmoothing.captureHeights(level.getChunk(x, z));
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) TerrainSmoothing.captureCarvedHeights(level.getChunk(x, z));
        // A radius of 2 around chunk 0, 0 spans chunks -2 to 2, which reaches past the graded 3 by
        // 3 ring.
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0), 2);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++)
            TerrainSmoothing.gradeSurface(region, region.getChunk(x, z, ChunkStatus.CARVERS));
        return level;
    }

    /** An Overworld noise generator whose base columns are stone up to ground and water up to its sea level 63. */
    private static NoiseBasedChunkGenerator generator(IntBinaryOperator ground) {
        return new NoiseBasedChunkGenerator(new Holder.Reference<>(NoiseGeneratorSettings.OVERWORLD, new NoiseGeneratorSettings(63))) {
            @Override public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState random) {
                int top = ground.applyAsInt(x, z), minY = height.getMinBuildHeight();
                // The column runs from minY up to at least y 62 and fills everything above the
                // ground with water; with top 55 and minY -64 it holds 127 states, stone for y up
                // to 55 and water from 56 to 62.
                BlockState[] column = new BlockState[Math.max(top, 62) + 1 - minY];
                for (int y = 0; y < column.length; y++) column[y] = (y + minY <= top ? Blocks.STONE : Blocks.WATER).defaultBlockState();
                return new NoiseColumn(minY, column);
            }
        };
    }

    /**
     * Only the ground shape varies between calls: the same biome comes back everywhere and the
     * biome filter accepts anything; the result is true only when the generator is accepted and
     * the site passes.
     */
    private static boolean suitable(IntBinaryOperator ground) {
        var generator = generator(ground);
        BiomeSource biomes = new BiomeSource() {
            @Override public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return Holder.direct(new Biome(0.8F, true)); }
        };
        var context = new Structure.GenerationContext(null, generator, biomes, new RandomState(), new ChunkPos(0, 0), new ServerLevel(), biome -> true);
        return TerrainVillages.applies(context.chunkGenerator()) && TerrainVillages.suitable(context);
    }

    @Test
    void theSiteCheckTakesGentleDryGroundOnly() {
        StandInLauncher.load();
        // Integer division makes this ground rise one block every 16 columns from y 80, well above
        // sea level 63.
        assertTrue(suitable((x, z) -> 80 + x / 16), "a gentle dry site");
        // This ground rises one block every three columns, which is far steeper than the first
        // case.
        assertFalse(suitable((x, z) -> 90 + x / 3), "a steep site");
        // East of x 20 the ground drops to 55, below sea level, so those columns fill with water.
        assertFalse(suitable((x, z) -> x > 20 ? 55 : 80), "a site by the sea");
    }

    /** The graded surface in eighths of column x, z of chunk 0, 0. */
    private static int graded(ServerLevel level, int x, int z) {
        // Graded heights are stored in eighths of a block, row by row, at index z * 16 + x.
        return level.getChunk(0, 0).getData(VerdantLayers.GRADED_HEIGHTS).get(z * 16 + x);
    }

    @Test
    void aVillageHouseLandsShiftedOntoTheGradedGroundOnFoundations() {
        StandInLauncher.load();
        ServerLevel level = gradedSlope();
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0), 1);
        // A 9 by 3 house: a cobblestone floor row under three rows of air, its ground level one up.
        List<StructureTemplate.StructureBlockInfo> blocks = new ArrayList<>();
        // These loops build 9 * 3 * 4 = 108 block entries: cobblestone at y 0 and air at y 1 to 3.
        for (int x = 0; x < 9; x++) for (int z = 0; z < 3; z++) for (int y = 0; y < 4; y++)
            blocks.add(new StructureTemplate.StructureBlockInfo(new BlockPos(x, y, z), (y == 0 ? Blocks.COBBLESTONE : Blocks.AIR).defaultBlockState(), null));
        // The stored box lies at y 100, well above the slope, so any block left unshifted would
        // show up there; the final argument is the ground-level delta of one.
        var house = new PoolElementStructurePiece(new StructurePoolElement(StructureTemplatePool.Projection.RIGID, blocks),
                new BoundingBox(4, 100, 4, 12, 103, 6), 1);
        // VillageStartMixin.fitPiece for a rigid piece of a village under terrain-aware placement.
        assertTrue(TerrainVillages.applies(generator((x, z) -> 80)));
        Integer fixed = TerrainVillages.floor(region, house);
        // The floor row ends up one below the returned level: floorY = 100 + fixed - 101 = fixed -
        // 1, so a fixed value of 73 gives a delta of -28 and a floor at y 72.
        int delta = fixed - (house.getBoundingBox().minY() + house.getGroundLevelDelta());
        // The guard records the shifted box before anything is placed, and protectPlacedTerrain
        // and supportGentleVillage both read it afterwards.
        var guard = StructureFoundations.snapshot(region, house.getBoundingBox().moved(0, delta, 0), CHUNK);
        int floorY = 100 + delta, gaps = 0;
        // These are the air columns right under the future floor before placement; the later
        // assertion that there are some makes the foundation check meaningful.
        for (int x = 4; x <= 12; x++) for (int z = 4; z <= 6; z++) if (level.getBlockState(new BlockPos(x, floorY - 1, z)).isAir()) gaps++;
        // The delta stands in for the shift that VillagePieceMixin applies, and ROAD false marks
        // this as a building rather than a path.
        VillagePlacement.OFFSET.set(delta);
        VillagePlacement.ROAD.set(false);
        try {
            // PoolElementStructurePiece.postProcess places its element at the position VillagePieceMixin shifts.
            house.getElement().place(region, new BlockPos(4, 100, 4).above(VillagePlacement.OFFSET.get()), CHUNK);
            guard.protectPlacedTerrain(region);
            StructureFoundations.supportGentleVillage(region, house.getBoundingBox().moved(0, delta, 0), CHUNK, fixed, guard);
        } finally {
            VillagePlacement.ROAD.remove();
            VillagePlacement.OFFSET.remove();
        }
        assertTrue(level.getBlockState(new BlockPos(4, 100, 4)).isAir(), "nothing lands in the stored box");
        // Column 8, 5 is the centre of the box; for a graded height of 585 eighths, (585 - 1) / 8
        // = 73 is the block holding the top layer.
        assertEquals(Math.floorDiv(graded(level, 8, 5) - 1, 8), floorY, "the floor takes the graded ground's top block at the centre");
        assertTrue(gaps > 0, "the slope leaves air under part of the floor");
        for (int x = 4; x <= 12; x++) for (int z = 4; z <= 6; z++) {
            BlockPos below = new BlockPos(x, floorY - 1, z);
            BlockState support = level.getBlockState(below);
            assertTrue(!(support.getBlock() instanceof TerrainLayerBlock) && support.isFaceSturdy(level, below, Direction.UP), "foundation under " + below);
        }
        // Coverage runs after the house is in place, as it would in the host, so the check below
        // shows that pending caps never land on or above the floor.
        TerrainSmoothing.finishCoverage(region, level.getChunk(0, 0));
        for (int x = 4; x <= 12; x++) for (int z = 4; z <= 6; z++)
            assertTrue(level.getBlockState(new BlockPos(x, floorY, z)).is(Blocks.COBBLESTONE) && level.getBlockState(new BlockPos(x, floorY + 1, z)).isAir(),
                    "coverage leaves the floor whole at " + x + ", " + z);
    }

    @Test
    void aTerrainMatchingRoadTakesTheGradedGroundAndSeesGrassLayersAsGrass() {
        StandInLauncher.load();
        ServerLevel level = gradedSlope();
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0), 1);
        // Column 4, 10 already holds its grass layer; column 5, 10 still waits for its pending cap.
        int layered = graded(level, 4, 10);
        // Eighths map to a block and a layer count from 1 to 8: 584 gives 8 layers in block 72,
        // and 585 gives 1 layer in block 73.
        BlockState grassLayer = VerdantLayers.LAYERS.get("grass").get().defaultBlockState().setValue(TerrainLayerBlock.LAYERS, Math.floorMod(layered - 1, 8) + 1);
        // Only column 4 gets a real layer by hand, so the road sees one layered column and one
        // pending column.
        level.setBlock(new BlockPos(4, Math.floorDiv(layered - 1, 8), 10), grassLayer, Block.UPDATE_CLIENTS);
        var road = new PoolElementStructurePiece(new StructurePoolElement(StructureTemplatePool.Projection.TERRAIN_MATCHING),
                new BoundingBox(4, 90, 10, 5, 90, 10), 0);
        // This is the path rule: gravel that lands on a grass block becomes dirt path.
        var rule = new ProcessorRule(new BlockMatchTest(Blocks.GRAVEL), new BlockMatchTest(Blocks.GRASS_BLOCK), Blocks.DIRT_PATH.defaultBlockState());
        VillagePlacement.OFFSET.set(VillagePlacement.offset(region, road));
        VillagePlacement.ROAD.set(true);
        try {
            for (int x = 4; x <= 5; x++) {
                // GravityProcessor(WORLD_SURFACE_WG, -1) through VillagePathMixin, after the road rule through VillageRoadRuleMixin.
                BlockPos pos = new BlockPos(x, VillagePlacement.roadHeight(region, x, 10, region.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, 10)) - 1, 10);
                // Both columns have to report a grass block to the rule, whether they hold a real
                // grass layer or are still waiting for their cap.
                assertTrue(VillagePlacement.active() && rule.test(Blocks.GRAVEL.defaultBlockState(), VillagePlacement.roadMaterial(region, pos), RandomSource.create(1)),
                        "the grass rule matches at " + pos);
                assertEquals(Math.floorDiv(graded(level, x, 10) - 1, 8), pos.getY(), "road height at " + x);
                // roadLayers gives the dirt path the same 1 to 8 layer count as the graded ground
                // under it.
                assertEquals(Math.floorMod(graded(level, x, 10) - 1, 8) + 1, VillagePlacement.roadLayers(region, pos), "dirt-path layers at " + x);
            }
        } finally {
            VillagePlacement.ROAD.remove();
            VillagePlacement.OFFSET.remove();
        }
        // Tested directly against the grass layer, the rule fails, so it is the material mapping
        // through roadMaterial that makes the match above succeed.
        assertFalse(rule.test(Blocks.GRAVEL.defaultBlockState(), grassLayer, RandomSource.create(1)), "the rule alone does not match a grass layer");
    }
}
