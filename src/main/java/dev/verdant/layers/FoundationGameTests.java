/*
 * GameTest cases that check how StructureFoundations fills the column under a structure floor.
 * Each test clears a one-cell-deep slice near the build limit and builds terrain in it. It then
 * calls snapshot with a piece box and a clip box before setting the floor blocks, and finally
 * calls supportAtFloor and asserts which cells changed. Keep that order: cells present at snapshot
 * time are expected to count as existing terrain, and blocks set afterwards count as the
 * structure's own floor. The tests also check containers, neighbouring columns, chunk clips, the
 * minimum build height and repeated calls.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registered under the verdantlayers namespace; with template prefixing turned off, the name
 * "empty" is used as written rather than combined with the class name.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class FoundationGameTests {
    /**
     * Converts the test's relative (3,3,3) to world coordinates, then moves it to 32 below the
     * maximum build height so the slice sits far above generated terrain; with a maximum of 320
     * the floor lands at y 288.
     */
    private static BlockPos floor(GameTestHelper helper) {
        return helper.absolutePos(new BlockPos(3, 3, 3)).atY(helper.getLevel().getMaxBuildHeight() - 32);
    }

    /**
     * Builds a box one cell deep in z that starts at the floor column and extends width cells
     * east, from below cells under the floor to above cells over it; box(floor, 10, 8, 1) spans
     * floor.y - 10 to floor.y + 8 in one column.
     */
    private static BoundingBox box(BlockPos floor, int below, int above, int width) {
        return new BoundingBox(floor.getX(), floor.getY() - below, floor.getZ(), floor.getX() + width - 1, floor.getY() + above, floor.getZ());
    }

    /**
     * Looks up the registered layer block for the material key and sets its LAYERS count, so a
     * test can build partial terrain cells of a chosen height.
     */
    private static BlockState partial(String material, int count) {
        TerrainLayerBlock block = VerdantLayers.LAYERS.get(material).get();
        return block.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, count);
    }

    /**
     * Sets every cell in the slice to air, including the floor row at y offset 0. The flag sends
     * the change to clients without notifying neighbours, so clearing does not set off updates
     * that could alter the scenario before the test builds it.
     */
    private static void clear(GameTestHelper helper, BlockPos floor, int below, int above, int width) {
        for (int x = 0; x < width; x++) {
            for (int y = -below; y <= above; y++) {
                helper.getLevel().setBlock(floor.offset(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
    }

    @GameTest(template = "empty")
    public static void foundationsPassThroughLayerStacksAndDeepGaps(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = floor(helper);
        // Clears 43 rows below so the stone at depth 41 and every cell above it start from air,
        // and two columns wide so the east neighbour is also in a known state.
        clear(helper, floor, 43, 8, 2);

        // A deep gap below a stack of partial terrain cells, with water and
        // lava cells in between; the whole column must become one foundation.
        level.setBlock(floor.below(41), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        // Partial soil layers at depths 3 and 4, a waterlogged sand layer at depth 7, and plain
        // water and lava at depths 18 and 23 give the fill several kinds of cell to convert in one
        // column.
        level.setBlock(floor.below(3), partial("grass", 2), Block.UPDATE_CLIENTS);
        level.setBlock(floor.below(4), partial("dirt", 5), Block.UPDATE_CLIENTS);
        level.setBlock(floor.below(7), partial("sand", 3).setValue(TerrainLayerBlock.WATERLOGGED, true), Block.UPDATE_CLIENTS);
        level.setBlock(floor.below(18), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.below(23), Blocks.LAVA.defaultBlockState(), Block.UPDATE_CLIENTS);
        BlockState unrelated = partial("grass", 1);
        level.setBlock(floor.east().below(3), unrelated, Block.UPDATE_CLIENTS);

        // The piece box reaches only 10 rows below the floor, while the stone sits 41 rows below.
        // It is passed as both piece and clip, so the whole one-column footprint is in the area
        // being processed.
        BoundingBox piece = box(floor, 10, 8, 1);
        StructureFoundations.Snapshot snapshot = StructureFoundations.snapshot(level, piece, piece);
        // The floor cell is air in the snapshot and planks afterwards, which is what marks it as a
        // floor written by this structure.
        level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        StructureFoundations.supportAtFloor(level, piece, piece, floor.getY(), 3, snapshot);

        // The fill reaches all the way down to the stone far below the piece bbox.
        for (int depth = 1; depth <= 41; depth++) {
            BlockPos support = floor.below(depth);
            BlockState state = level.getBlockState(support);
            // A layer block fails this check even when it has a sturdy top, so each of the 41
            // cells must have been turned into a plain block, not left as a taller layer.
            helper.assertTrue(!(state.getBlock() instanceof TerrainLayerBlock)
                            && state.isFaceSturdy(level, support, Direction.UP),
                    "Every cell under the floor is a full solid block, including the deep gap at " + depth);
            // This check covers the water at depth 18, the lava at depth 23 and the waterlogged
            // sand at depth 7.
            helper.assertTrue(state.getFluidState().isEmpty(), "Foundation cannot retain a water or lava cell at " + depth);
        }
        // Partial soil layers become their full vanilla block, not the cobblestone used in the
        // other tests, so an existing layer keeps its material.
        helper.assertTrue(level.getBlockState(floor.below(3)).is(Blocks.GRASS_BLOCK)
                && level.getBlockState(floor.below(4)).is(Blocks.DIRT), "Existing soil layers retain their full material");
        helper.assertTrue(level.getBlockState(floor.below(7)).is(Blocks.SAND),
                "Waterlogged sand layer becomes full dry sand");
        // The east column lies outside the one-wide piece box, so its one-layer grass must equal
        // the exact state set earlier.
        helper.assertTrue(level.getBlockState(floor.east().below(3)).equals(unrelated), "The neighboring slope is not graded");
        helper.assertTrue(level.getBlockState(floor).is(Blocks.OAK_PLANKS), "The building floor is not changed");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void foundationsFindHighFloorsMadeFromNaturalMaterials(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = floor(helper);
        // Sixteen rows below reach the stone at depth 15 in both columns.
        clear(helper, floor, 16, 8, 2);

        // The ground lies below the piece bbox and does not touch it.
        for (int x = 0; x < 2; x++) {
            level.setBlock(floor.offset(x, -15, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // The piece box stops 9 rows below the floor and the stone is at depth 15, so depths 10 to
        // 14 lie outside the box and must still be filled.
        BoundingBox piece = box(floor, 9, 8, 2);
        StructureFoundations.Snapshot snapshot = StructureFoundations.snapshot(level, piece, piece);
        // Stone and terracotta also occur in natural terrain, but because they are set after the
        // snapshot they must be treated as the structure's floor.
        level.setBlock(floor, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east(), Blocks.TERRACOTTA.defaultBlockState(), Block.UPDATE_CLIENTS);
        StructureFoundations.supportAtFloor(level, piece, piece, floor.getY(), 3, snapshot);

        for (int x = 0; x < 2; x++) {
            // Depths 1 to 14 stop just above the stone at 15; empty gaps are filled with
            // cobblestone.
            for (int depth = 1; depth < 15; depth++) {
                helper.assertTrue(level.getBlockState(floor.offset(x, -depth, 0)).is(Blocks.COBBLESTONE),
                        "Natural stone and terracotta floors receive complete foundations even nine rows above bbox bottom");
            }
        }
        helper.assertTrue(level.getBlockState(floor).is(Blocks.STONE)
                && level.getBlockState(floor.east()).is(Blocks.TERRACOTTA),
                "Actual structure materials remain intact");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void foundationsPreserveContainersAndExistingArchitecture(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = floor(helper);
        clear(helper, floor, 9, 2, 2);

        // The chest and the planks are set before the snapshot, so both count as existing blocks
        // rather than structure output.
        level.setBlock(floor.below(3), Blocks.CHEST.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east().below(3), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        // The block entity object is kept so the assertion below can check that the same instance
        // survives, not just a chest block.
        BlockEntity chest = level.getBlockEntity(floor.below(3));
        BoundingBox piece = box(floor, 4, 2, 2);
        StructureFoundations.Snapshot snapshot = StructureFoundations.snapshot(level, piece, piece);
        level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east(), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        StructureFoundations.supportAtFloor(level, piece, piece, floor.getY(), 3, snapshot);

        // In column 0 the fill covers depths 1 and 2 and stops at the chest at depth 3, leaving
        // depth 4 as air. In column 1 the planks at depth 3 end the fill in the same way.
        helper.assertTrue(level.getBlockState(floor.below()).is(Blocks.COBBLESTONE)
                && level.getBlockState(floor.below(2)).is(Blocks.COBBLESTONE), "Gap is filled above the container");
        helper.assertTrue(level.getBlockEntity(floor.below(3)) == chest && level.getBlockState(floor.below(3)).is(Blocks.CHEST),
                "Existing containers and their block entities survive");
        helper.assertTrue(level.getBlockState(floor.below(4)).isAir(), "Foundation never writes through a container");
        helper.assertTrue(level.getBlockState(floor.east().below(3)).is(Blocks.OAK_PLANKS)
                && level.getBlockState(floor.east().below(4)).isAir(), "Existing solid architecture stops the fill rather than being replaced");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void snapshotsRestrictSupportsToPlacedFootprintAndChunkClip(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = floor(helper);
        // Four columns are cleared: two inside the clip processed here and two that belong to the
        // adjacent clip.
        clear(helper, floor, 9, 7, 4);

        // Existing terrain that merely lies inside the logical piece bbox must
        // not be mistaken for support written by this structure. Members in the
        // adjacent chunk are also outside the clip currently being processed.
        for (int x = 0; x < 4; x++) {
            // Stone at depth 8 across all four columns gives every column ground to reach.
            level.setBlock(floor.offset(x, -8, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // This stone sits in the floor row of column 1 but exists at snapshot time, so it is
        // expected to count as terrain and receive no support.
        level.setBlock(floor.east(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);

        BoundingBox piece = box(floor, 3, 7, 4);
        // The clip covers columns 0 and 1 of the four-wide piece.
        BoundingBox clip = box(floor, 3, 7, 2);
        StructureFoundations.Snapshot snapshot = StructureFoundations.snapshot(level, piece, clip);
        // Planks go in column 0 (inside the clip), in column 2 (outside it), and 7 rows up in
        // column 3 as a roof cell outside the floor row.
        level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east(2), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east(3).above(7), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);

        StructureFoundations.supportAtFloor(level, piece, clip, floor.getY(), 3, snapshot);

        // Expected outcome: only column 0 gets cobblestone below. Column 1 stays air under its
        // pre-existing stone, column 2 stays air because it is outside the clip, and the cell
        // under the column-3 roof stays air.
        helper.assertTrue(level.getBlockState(floor.below()).is(Blocks.COBBLESTONE), "The floor in this clip is supported");
        helper.assertTrue(level.getBlockState(floor.east().below()).isAir(),
                "Untouched natural terrain inside a piece bbox does not become a foundation");
        helper.assertTrue(level.getBlockState(floor.east(2).below()).isAir(),
                "This chunk does not write foundations into the adjacent clip");
        helper.assertTrue(level.getBlockState(floor.east(3).above(6)).isAir(),
                "High roofs do not receive ground pillars outside the floor footprint");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void anchoredVillageFloorsExcludeRoofOnlyClips(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos floor = floor(helper);
        // Three columns, with ten rows below and above, hold both the floor and a roof seven rows
        // up.
        clear(helper, floor, 10, 10, 3);

        // Terrain remains present everywhere. The important geometry decision is
        // which chunk clip is allowed to author the structure floor/support.
        for (int x = 0; x < 3; x++) {
            level.setBlock(floor.offset(x, -9, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }

        // The piece box spans 2 rows below the floor to 10 above, across three columns.
        BoundingBox piece = box(floor, 2, 10, 3);

        // A chunk containing only the upper roof shell must not author the
        // standing floor.
        BoundingBox roofOnly = new BoundingBox(floor.getX() + 2, floor.getY() - 2, floor.getZ(),
                floor.getX() + 2, floor.getY() + 10, floor.getZ());
        // This clip holds only column 2, where the only block placed after the snapshot is a roof
        // plank 7 rows up.
        StructureFoundations.Snapshot roofSnapshot = StructureFoundations.snapshot(level, piece, roofOnly);
        level.setBlock(floor.east(2).above(7), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        // With only a roof in this clip, the test expects no cell under the roof and no floor cell
        // to be written.
        StructureFoundations.supportAtFloor(level, piece, roofOnly, floor.getY(), 1, roofSnapshot);

        helper.assertTrue(level.getBlockState(floor.east(2).above(6)).isAir()
                        && level.getBlockState(floor.east(2)).isAir(),
                "A chunk containing only an overhanging roof cannot invent a floor and a support tower");

        // A clip containing the floor footprint supports both the floor and a
        // floor raised by one block.
        BoundingBox floorClip = box(floor, 2, 10, 2);
        // The second clip covers columns 0 and 1. Column 0 gets a plank in the floor row and
        // column 1 gets one a row higher.
        StructureFoundations.Snapshot floorSnapshot = StructureFoundations.snapshot(level, piece, floorClip);
        level.setBlock(floor, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.setBlock(floor.east().above(), Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        StructureFoundations.supportAtFloor(level, piece, floorClip, floor.getY(), 1, floorSnapshot);

        // Column 1's floor-row cell, directly under the raised plank, is expected to become
        // cobblestone, as is the cell under column 0's floor.
        helper.assertTrue(level.getBlockState(floor.below()).is(Blocks.COBBLESTONE)
                        && level.getBlockState(floor.east()).is(Blocks.COBBLESTONE),
                "The entrance and a one-block raised floor both receive support");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void floorSupportIncludesBuildHeightBoundaryAndIsIdempotent(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // With the floor four rows above the minimum build height, clearing 4 rows below reaches
        // exactly the lowest buildable cell.
        BlockPos floor = floor(helper).atY(level.getMinBuildHeight() + 4);
        clear(helper, floor, 4, 2, 1);

        // The box has 0 rows below, so every cell the fill should write lies beneath the box.
        BoundingBox piece = box(floor, 0, 2, 1);
        StructureFoundations.Snapshot snapshot = StructureFoundations.snapshot(level, piece, piece);
        level.setBlock(floor, Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
        StructureFoundations.supportAtFloor(level, piece, piece, floor.getY(), 3, snapshot);

        // The floor sits four cells above the minimum build height; every cell
        // down to and including the lowest one must be filled.
        for (int depth = 1; depth <= 4; depth++) {
            helper.assertTrue(level.getBlockState(floor.below(depth)).is(Blocks.COBBLESTONE),
                    "A foundation fills all the way through the minimum build-height cell");
        }

        // The second call reuses the old snapshot, taken when the floor was still air, and the
        // test expects the bricks and the lowest cobblestone to stay as they are.
        StructureFoundations.supportAtFloor(level, piece, piece, floor.getY(), 3, snapshot);
        helper.assertTrue(level.getBlockState(floor.below(4)).is(Blocks.COBBLESTONE)
                && level.getBlockState(floor).is(Blocks.BRICKS),
                "Repeating support does not modify finished architecture");
        helper.succeed();
    }
}
