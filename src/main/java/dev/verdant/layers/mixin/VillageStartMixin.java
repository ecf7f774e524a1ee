/*
 * Moves and supports vanilla village pieces as world generation places them, by taking over each
 * piece's postProcess call inside StructureStart.placeInChunk. fitVillage marks the current thread
 * as placing a structure piece through StructureFoundations.PLACING, then hands off to fitPiece.
 * fitPiece sends non-village pieces, or every piece when the config is off, straight to
 * postProcess. It gives village pool pieces a vertical offset and a road flag through the
 * VillagePlacement thread locals, places them, then supports the surrounding terrain. Each thread
 * local is cleared or restored to its earlier value afterwards, so later placements on the same
 * thread start clean.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.LayerConfig;
import dev.verdant.layers.StructureFoundations;
import dev.verdant.layers.TerrainVillages;
import dev.verdant.layers.VillagePlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(StructureStart.class)
public abstract class VillageStartMixin {
    /** Vanilla village pieces are moved vertically by a per-piece offset before they are
        placed, and the terrain around them is supported afterwards. When terrain-aware
        placement applies, a rigid piece without an exact floor is not placed at all.
        Every other piece is placed normally with its terrain contacts protected. */
    @Redirect(
            method = "placeInChunk",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/levelgen/structure/StructurePiece;"
                            + "postProcess(Lnet/minecraft/world/level/WorldGenLevel;"
                            + "Lnet/minecraft/world/level/StructureManager;"
                            + "Lnet/minecraft/world/level/chunk/ChunkGenerator;"
                            + "Lnet/minecraft/util/RandomSource;"
                            + "Lnet/minecraft/world/level/levelgen/structure/BoundingBox;"
                            + "Lnet/minecraft/world/level/ChunkPos;"
                            + "Lnet/minecraft/core/BlockPos;)V"))
    private void fitVillage(StructurePiece piece, WorldGenLevel level, StructureManager manager,
                            ChunkGenerator generator, RandomSource random, BoundingBox clip,
                            ChunkPos chunk, BlockPos pivot) {
        // The earlier value is kept so that a value already set on this thread by an enclosing
        // call is put back rather than lost.
        var previous = StructureFoundations.PLACING.get();
        try {
            StructureFoundations.PLACING.set(Boolean.TRUE);
            fitPiece(piece, level, manager, generator, random, clip, chunk, pivot);
        } finally {
            // This runs even if fitPiece throws; when nothing was set before, the entry is removed
            // so the flag does not linger on this thread.
            if (previous == null) StructureFoundations.PLACING.remove();
            else StructureFoundations.PLACING.set(previous);
        }
    }

    /**
     * Calls postProcess at most once. It returns without placing anything only for a rigid piece
     * that has no exact floor under terrain-aware placement.
     */
    private void fitPiece(StructurePiece piece, WorldGenLevel level, StructureManager manager,
                          ChunkGenerator generator, RandomSource random, BoundingBox clip,
                          ChunkPos chunk, BlockPos pivot) {
        // Only vanilla village structures, identified by registry id, get village placement.
        var id = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .getKey(((StructureStart) (Object) this).getStructure());
        // For example, minecraft:village_plains with a pool piece takes the village path, while
        // minecraft:pillager_outpost, an unregistered structure (null id) or a non-pool piece is
        // placed unchanged.
        if (!LayerConfig.ENABLED.get() || id == null || !id.getNamespace().equals("minecraft")
                || !id.getPath().startsWith("village_")
                || !(piece instanceof PoolElementStructurePiece village)) {
            // The snapshot is taken before postProcess so the guard holds the terrain as it was
            // before the piece wrote blocks; it is null when disabled, which skips both follow-up
            // steps.
            var guard = LayerConfig.ENABLED.get()
                    ? StructureFoundations.snapshot(level, piece.getBoundingBox(), clip) : null;
            piece.postProcess(level, manager, generator, random, clip, chunk, pivot);
            // Placed terrain is protected first, and only then are the layer contacts repaired
            // against the same guard.
            if (guard != null) guard.protectPlacedTerrain(level);
            if (guard != null) StructureFoundations.repairLayerContacts(level, guard);
            return;
        }
        // Terrain awareness depends only on the chunk generator, so every piece generated by the
        // same generator takes the same branch.
        boolean terrainAware = TerrainVillages.applies(generator);
        // Only rigid pieces ask for an exact floor; terrain-matching pieces, and every piece when
        // terrain awareness is off, keep fixed null and later take the local offset.
        Integer fixed = terrainAware
                && village.getElement().getProjection() == StructureTemplatePool.Projection.RIGID
                ? TerrainVillages.floor(level, village) : null;
        // With terrain-aware placement, rigid pieces must have an exact floor or are skipped.
        if (terrainAware && village.getElement().getProjection() == StructureTemplatePool.Projection.RIGID
                && fixed == null) return;
        // Pieces without an exact floor use the local placement offset.
        int delta = fixed == null
                ? VillagePlacement.offset(level, village)
                : fixed - (village.getBoundingBox().minY() + village.getGroundLevelDelta());
        // delta is the exact floor minus the piece's ground level, e.g. floor 70, minY 64,
        // groundLevelDelta 1 gives 70 - 65 = 5, so the piece is raised 5 blocks. The earlier
        // offset is saved so it can be restored below.
        var previous = VillagePlacement.OFFSET.get();
        // The snapshot covers the box shifted by delta, because that is where the piece's blocks
        // will land.
        var guard = StructureFoundations.snapshot(level,
                village.getBoundingBox().moved(0, delta, 0), clip);
        try {
            // Both values are set before postProcess so that anything reading them on this thread
            // during placement sees this piece's offset and whether it is a terrain-matching
            // (road) piece.
            VillagePlacement.OFFSET.set(delta);
            VillagePlacement.ROAD.set(village.getElement().getProjection()
                    == StructureTemplatePool.Projection.TERRAIN_MATCHING);
            // Placement, terrain protection and support run in that order, each using the same
            // guard snapshot.
            piece.postProcess(level, manager, generator, random, clip, chunk, pivot);
            guard.protectPlacedTerrain(level);
            // An exact floor gets the gentle village support at that floor height; the offset path
            // is supported by VillagePlacement using the same delta.
            if (terrainAware && fixed != null) {
                StructureFoundations.supportGentleVillage(level,
                        village.getBoundingBox().moved(0, delta, 0), clip, fixed, guard);
            }
            else VillagePlacement.support(level, village, clip, delta, guard);
        } finally {
            // ROAD is always removed, while OFFSET is restored to whatever an enclosing call had
            // set.
            VillagePlacement.ROAD.remove();
            if (previous == null) VillagePlacement.OFFSET.remove();
            else VillagePlacement.OFFSET.set(previous);
        }
    }
}
