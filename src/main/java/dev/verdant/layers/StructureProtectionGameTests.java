/*
 * Game tests for exact-position structure protection. Each test clears cells high in the sky and
 * takes a `StructureFoundations` snapshot of a bounding box. It then places blocks the way a
 * structure would and calls `protectPlacedTerrain`. The chunk's `STRUCTURE_TERRAIN` attachment is
 * a list of packed `BlockPos` longs, and the test reads it back. The snapshot must come before
 * placement, because only cells that differ from it are expected to be protected.
 * `TerrainSmoothing.finishCoverageColumn` is also run, to show that protected cells are skipped
 * while unchanged natural terrain still gets layer coverage.
 */
package dev.verdant.layers;

import com.mojang.serialization.Codec;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.NbtOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("verdantlayers")
@PrefixGameTestTemplate(false)
public final class StructureProtectionGameTests {
  /**
   * Keeps the x/z of relative (3,3,3) but moves the y to 30 below the build ceiling. The cells the
   * tests touch then start out as whatever the test itself clears or places.
   */
  private static BlockPos origin(GameTestHelper helper) {
    return helper.absolutePos(new BlockPos(3, 3, 3)).atY(helper.getLevel().getMaxBuildHeight() - 30);
  }

  @GameTest(template = "empty")
  public static void naturalMaterialFloorsAndWetRoofsStayFullBlocks(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    // Clearing to air before the snapshot makes every later placement differ from it. The range y
    // -2..9 covers the clay roof at +7 and its water at +8.
    for (int x = 0; x < 3; x++)
      for (int y = -2; y <= 9; y++) {
        level.setBlock(origin.offset(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    // The box matches the cleared footprint: x 0..2 and y -2..9, in a single z plane. It is passed
    // as both bounds and clip, so nothing inside it is clipped away.
    BoundingBox bounds = new BoundingBox(origin.getX(), origin.getY() - 2, origin.getZ(), origin.getX() + 2, origin.getY() + 9, origin.getZ());
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, bounds);

    level.setBlock(origin, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin.east(), Blocks.TERRACOTTA.defaultBlockState(), Block.UPDATE_CLIENTS);
    // Two east and seven up from the origin; the water set on the cell above makes this a wet
    // roof.
    BlockPos roof = origin.east(2).above(7);
    level.setBlock(roof, Blocks.CLAY.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(roof.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_CLIENTS);

    before.protectPlacedTerrain(level);
    for (BlockPos placed : new BlockPos[] {origin, origin.east(), roof}) {
      var chunk = level.getChunkAt(placed);
      var state = level.getBlockState(placed);
      // Membership is checked with `asLong`, the same packing the attachment stores.
      helper.assertTrue(chunk.getData(VerdantLayers.STRUCTURE_TERRAIN).contains(placed.asLong()),
          "Every newly placed natural-material structure cell receives exact-position protection");
      // A false return is what the test reads as final coverage skipping this column.
      helper.assertTrue(!TerrainSmoothing.finishCoverageColumn(chunk, placed),
          "Final terrain coverage skips actual structure floors and roofs");
      helper.assertTrue(level.getBlockState(placed).equals(state),
          "Placed architecture remains a full vanilla material block even beneath water");
    }
    helper.assertTrue(level.getBlockState(roof.above()).is(Blocks.WATER),
        "Protecting a wet roof does not remove the water above it");

    var attachment = level.getChunkAt(origin).getData(VerdantLayers.STRUCTURE_TERRAIN);
    // Encodes the attachment with `Codec.LONG.listOf` to NBT and parses it back. The two lists
    // must be equal, so the saved form keeps every position in the same order.
    var codec = Codec.LONG.listOf();
    var saved = codec.encodeStart(NbtOps.INSTANCE, attachment).getOrThrow();
    helper.assertTrue(codec.parse(NbtOps.INSTANCE, saved).getOrThrow().equals(attachment),
        "Exact structure protection persists through chunk attachment serialization");
    helper.succeed();
  }

  @GameTest(template = "empty")
  public static void protectionLeavesNeighboringTerrainAndRoadLayersCovered(GameTestHelper helper) {
    ServerLevel level = helper.getLevel();
    BlockPos origin = origin(helper);
    for (int x = 0; x < 4; x++)
      for (int y = -2; y <= 3; y++) {
        level.setBlock(origin.offset(x, y, 0), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
      }
    // Dirt and sand are placed before the snapshot, so they count as existing terrain rather than
    // structure placements.
    level.setBlock(origin.east(), Blocks.DIRT.defaultBlockState(), Block.UPDATE_CLIENTS);
    level.setBlock(origin.east(2), Blocks.SAND.defaultBlockState(), Block.UPDATE_CLIENTS);
    BoundingBox bounds = new BoundingBox(origin.getX(), origin.getY() - 2, origin.getZ(), origin.getX() + 3, origin.getY() + 3, origin.getZ());
    // The clip stops at x+2 while the bounds reach x+3. The terracotta at `east(3)` is therefore
    // inside the bounds but outside the clip.
    BoundingBox clip = new BoundingBox(origin.getX(), origin.getY() - 2, origin.getZ(), origin.getX() + 2, origin.getY() + 3, origin.getZ());
    StructureFoundations.Snapshot before = StructureFoundations.snapshot(level, bounds, clip);

    level.setBlock(origin, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
    var road = VerdantLayers.LAYERS.get("dirt_path").get()
        .defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 3);
    level.setBlock(origin.east().above(), road, Block.UPDATE_CLIENTS);
    level.setBlock(origin.east(3), Blocks.TERRACOTTA.defaultBlockState(), Block.UPDATE_CLIENTS);

    before.protectPlacedTerrain(level);
    // The second call checks idempotence. The duplicate test compares the list size with the size
    // of a `HashSet` built from it; any repeat makes the set smaller.
    before.protectPlacedTerrain(level);
    var protectedPositions = level.getChunkAt(origin).getData(VerdantLayers.STRUCTURE_TERRAIN);
    helper.assertTrue(protectedPositions.size() == new HashSet<>(protectedPositions).size(),
        "Repeated protection cannot accumulate duplicate positions");
    helper.assertTrue(!protectedPositions.contains(origin.east().asLong())
            && !protectedPositions.contains(origin.east(2).asLong()),
        "Unchanged terrain inside a building bbox remains eligible for layers");
    helper.assertTrue(!protectedPositions.contains(origin.east().above().asLong()),
        "Terrain-matching roads keep their fractional layer geometry");
    var outside = level.getChunkAt(origin.east(3)).getData(VerdantLayers.STRUCTURE_TERRAIN);
    helper.assertTrue(!outside.contains(origin.east(3).asLong()),
        "A piece's protection cannot extend beyond the current chunk clip");
    // A true return, together with the next assertion, shows the unprotected sand cell being
    // turned into the `sand` layer block.
    helper.assertTrue(TerrainSmoothing.finishCoverageColumn(level.getChunkAt(origin.east(2)), origin.east(2)),
        "Adjacent natural sand still receives layer coverage");
    helper.assertTrue(level.getBlockState(origin.east(2)).is(VerdantLayers.LAYERS.get("sand").get()),
        "Exact footprint protection does not leave a bare rectangular terrain patch");
    helper.assertTrue(level.getBlockState(origin.east().above()).equals(road),
        "Protection never raises a layered village road");
    helper.succeed();
  }
}
