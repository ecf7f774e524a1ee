/*
 * Game tests for `StructureFoundations.repairLayerContacts`. Each test clears a thin vertical
 * slab, builds terrain with layer blocks or full blocks, snapshots a box, places structure blocks,
 * then runs the repair. The assertions expect one narrow edit: a layer block directly beneath a
 * newly placed block, and unchanged since the snapshot, becomes its full base block. Air gaps,
 * water, deep shafts, carved rooms and soil the structure placed itself are all expected to stay
 * as they are, and a null snapshot is expected to change nothing. The last test checks that
 * `protectPlacedTerrain` marks only placed cells inside the box.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Verifies the boundary between unknown generated architecture and ordinary full
 * terrain.
 */
@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class StructureVoidGameTests {
  private static BlockPos origin(GameTestHelper helper) {
    // Uses the x/z of relative (3,3,3) at 40 below the build ceiling. Even the 32-deep clear in
    // the shaft test then works on cells that the test alone sets up.
    return helper.absolutePos(new BlockPos(3, 3, 3)).atY(helper.getLevel().getMaxBuildHeight() - 40);
  }

  /**
   * Looks up a registered layer block by name and sets its LAYERS height.
   */
  private static BlockState layer(String name, int height) {
    // The second `get()` resolves the registered entry to its `Block`. `setValue` throws
    // `IllegalArgumentException` if `height` is outside the values `LAYERS` allows.
    return VerdantLayers.LAYERS.get(name).get()
        .defaultBlockState().setValue(TerrainLayerBlock.LAYERS, height);
  }

  /**
   * Both ends are inclusive. For example, `box(origin, 2, 8, 3)` covers x 0..2 and y -2..8, in the
   * origin's z plane only.
   */
  private static BoundingBox box(BlockPos origin, int down, int up, int width) {
    return new BoundingBox(origin.getX(), origin.getY() - down, origin.getZ(),
        origin.getX() + width - 1, origin.getY() + up, origin.getZ());
  }

  /**
   * Clears the same kind of footprint: `width` columns from y -down to +up. For example,
   * `clear(helper, origin, 32, 8, 3)` sets y -32..8 to air in three columns.
   */
  private static void clear(GameTestHelper helper, BlockPos origin, int down, int up, int width) {
    for (int x = 0; x < width; x++)
      for (int y = -down; y <= up; y++) {
        helper.getLevel().setBlock(origin.offset(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
  }

  @GameTest(template = "empty")
  public static void floatingCourtyardKeepsItsEntireAirShaft(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 32, 8, 3);
    BlockState ground = layer("grass", 3);
    for (int x = 0; x < 3; x++) {
      // The ground sits 31 below the floor, outside the box, which only reaches 2 down. The test
      // expects repair not to build support across the 30-cell shaft to reach it.
      level.setBlock(origin.offset(x, -31, 0), ground, Block.UPDATE_CLIENTS);
    }
    BoundingBox bounds = box(origin, 2, 8, 3);
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    for (int x = 0; x < 3; x++) {
      level.setBlock(origin.east(x), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    StructureFoundations.repairLayerContacts(level, before);
    for (int x = 0; x < 3; x++) {
      for (int depth = 1; depth < 31; depth++) {
        helper.assertTrue(level.getBlockState(origin.offset(x, -depth, 0)).isAir(),
            "Sky courtyard shaft remains open at depth " + depth);
      }
      helper.assertTrue(level.getBlockState(origin.offset(x, -31, 0)).equals(ground),
          "Far-away terrain is untouched");
    }
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void undergroundCeilingsAndChandeliersKeepRoomAir(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 10, 12, 3);
    for (int x = 0; x < 3; x++) {
      level.setBlock(origin.offset(x, -9, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      level.setBlock(origin.offset(x, 11, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
    // Stone fills y -8..10 before the snapshot and is carved back to air afterwards. The snapshot
    // therefore records solid rock and the room is a structure change. The glowstone at +7 in
    // column 0 hangs free, and the bricks at +10 in column 1 sit just under the stone at +11.
    for (int x = 0; x < 3; x++)
      for (int y = -8; y <= 10; y++) {
        level.setBlock(origin.offset(x, y, 0), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    BoundingBox bounds = box(origin, 9, 11, 3);
    // The box spans y -9..11, taking in both the stone floor and the stone ceiling.
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    for (int x = 0; x < 3; x++)
      for (int y = -8; y <= 10; y++) {
        level.setBlock(origin.offset(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    level.setBlock(origin.above(7), Blocks.GLOWSTONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin.east().above(10), Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);

    StructureFoundations.repairLayerContacts(level, before);
    for (int y = -8; y < 7; y++) {
      helper.assertTrue(level.getBlockState(origin.above(y)).isAir(),
          "Hanging chandelier does not fill the chamber below it");
    }
    for (int y = -8; y < 10; y++) {
      helper.assertTrue(level.getBlockState(origin.east().above(y)).isAir(),
          "Ceiling does not become a pillar");
    }
    helper.assertTrue(level.getBlockState(origin.above(7)).is(Blocks.GLOWSTONE),
        "Chandelier stays intact");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void genericContactsSolidifyOnlyTheAdjacentExistingLayer(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 4, 3, 4);
    // Each column gets one kind as a height-2 layer directly under y 0, then an air cell at -2,
    // then a height-3 `dirt` layer at -3. The box starts at y 0, so all these layers lie below it.
    String[] kinds = {"grass", "dirt", "dirt_path", "sand"};
    for (int x = 0; x < 4; x++) {
      level.setBlock(origin.offset(x, -1, 0), layer(kinds[x], 2), Block.UPDATE_CLIENTS);
      level.setBlock(origin.offset(x, -3, 0), layer("dirt", 3), Block.UPDATE_CLIENTS);
    }
    BoundingBox bounds = box(origin, 0, 3, 4);
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    for (int x = 0; x < 4; x++) {
      level.setBlock(origin.east(x), Blocks.STONE_BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    }

    StructureFoundations.repairLayerContacts(level, before);
    for (int x = 0; x < 4; x++) {
      // `dirt_path` is expected to become plain `DIRT`. The other kinds are expected to become
      // their `BASE_BLOCKS` entry.
      Block expected = kinds[x].equals("dirt_path") ? Blocks.DIRT : VerdantLayers.BASE_BLOCKS.get(kinds[x]);
      helper.assertTrue(level.getBlockState(origin.offset(x, -1, 0)).is(expected),
          "Touching support is full solid matching terrain");
      helper.assertTrue(level.getBlockState(origin.offset(x, -2, 0)).isAir(),
          "Repair never follows an air gap");
      helper.assertTrue(level.getBlockState(origin.offset(x, -3, 0)).equals(layer("dirt", 3)),
          "Lower layer stack is not chased downward");
    }
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void genericAirAndUnderwaterGapsAreNeverFilled(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 6, 2, 2);
    // Column 0 has a grass layer two below the bricks, with one air cell between them. Column 1
    // has water in all five cells beneath its bricks.
    level.setBlock(origin.below(2), layer("grass", 2), Block.UPDATE_CLIENTS);
    for (int depth = 1; depth <= 5; depth++) {
      level.setBlock(origin.east().below(depth), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);
    }
    BoundingBox bounds = box(origin, 0, 2, 2);
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    level.setBlock(origin, Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin.east(), Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);

    StructureFoundations.repairLayerContacts(level, before);
    helper.assertTrue(level.getBlockState(origin.below()).isAir()
            && level.getBlockState(origin.below(2)).equals(layer("grass", 2)),
        "Even a one-block air gap is intentional in unknown structures");
    for (int depth = 1; depth <= 5; depth++) {
      helper.assertTrue(level.getBlockState(origin.east().below(depth)).is(Blocks.WATER),
          "Underwater opening retains source water");
    }
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void repairRequiresBothPlacementAndUnchangedSoilProvenance(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 3, 2, 3);
    // Column 0 already holds planks when the snapshot is taken. Column 1 gets bricks, and its
    // grass layer is swapped for height-4 `sand` after the snapshot. Column 2 only gets bricks.
    // Only column 2's grass layer is expected to become `GRASS_BLOCK`.
    BlockState original = layer("grass", 2);
    BlockState changed = layer("sand", 4);
    for (int x = 0; x < 3; x++) {
      level.setBlock(origin.offset(x, -1, 0), original, Block.UPDATE_CLIENTS);
    }
    level.setBlock(origin, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    BoundingBox bounds = box(origin, 0, 2, 3);
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    level.setBlock(origin.east(), Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin.east().below(), changed, Block.UPDATE_CLIENTS);
    level.setBlock(origin.east(2), Blocks.BRICKS.defaultBlockState(), Block.UPDATE_CLIENTS);

    StructureFoundations.repairLayerContacts(level, before);
    helper.assertTrue(level.getBlockState(origin.below()).equals(original),
        "Preexisting architecture does not trigger support edits");
    helper.assertTrue(level.getBlockState(origin.east().below()).equals(changed),
        "Soil placed by a structure is left as designed");
    helper.assertTrue(level.getBlockState(origin.east(2).below()).is(Blocks.GRASS_BLOCK),
        "Unchanged existing contact is solidified");

    // Puts the grass layer back in column 2 and repeats the repair without a snapshot. The layer
    // is expected to stay a layer.
    level.setBlock(origin.east(2).below(), original, Block.UPDATE_CLIENTS);
    StructureFoundations.repairLayerContacts(level, null);
    helper.assertTrue(level.getBlockState(origin.east(2).below()).equals(original),
        "Missing snapshot cannot infer a floor");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void contactHaloDoesNotExpandArchitectureProtection(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    clear(helper, origin, 3, 2, 2);
    BoundingBox bounds = box(origin, 0, 2, 2);
    // The box covers y 0..2. The stone placed one below the origin after the snapshot is therefore
    // outside the box, and only the terracotta at the origin is inside it.
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);
    level.setBlock(origin.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin, Blocks.TERRACOTTA.defaultBlockState(), Block.UPDATE_CLIENTS);

    before.protectPlacedTerrain(level);
    var positions = level.getChunkAt(origin).getData(VerdantLayers.STRUCTURE_TERRAIN);
    helper.assertTrue(positions.contains(origin.asLong()),
        "Actual placed terrain within the structure remains protected");
    helper.assertTrue(!positions.contains(origin.below().asLong()),
        "Contact halo cannot mark outside architecture");
    helper.succeed();
  }
}
