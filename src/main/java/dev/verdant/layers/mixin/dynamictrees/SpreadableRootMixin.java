/*
 * Wraps the spreadable soil block's random tick and item use so that a layered root's partial
 * height, variant flag, species and slices survive when the wrapped call rewrites the block. A
 * state that is neither partial nor a variant goes straight through. Otherwise the slices and
 * species are read from the block entity before the call. After the original runs, height and
 * variant are copied from the pre-call state onto whatever soil block now stands there, and the
 * species and slices are put back on the new block entity.
 */
package dev.verdant.layers.mixin.dynamictrees;

import com.dtteam.dynamictrees.block.soil.SoilBlock;
import com.dtteam.dynamictrees.block.soil.SpeciesBlockEntity;
import com.dtteam.dynamictrees.tree.species.Species;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.verdant.layers.compat.LayeredRoot;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Keeps layered root height, variant, species and slices across Dynamic Trees'
 * spreadable soil random tick and item use, which may rewrite the block at the
 * position.
 */
@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.block.soil.SpreadableSoilProperties$SpreadableSoilBlock",
    remap = false)
public abstract class SpreadableRootMixin {
    @Unique
    private static LayeredRoot.Saved geostep$save(final Level level, final BlockPos pos) {
        // A block entity that is not layered data gives an empty slice list, and one that is not a
        // species entity gives NULL_SPECIES, so the snapshot is never missing either part.
        final BlockEntity entity = level.getBlockEntity(pos);
        return new LayeredRoot.Saved(
            entity instanceof LayeredRoot.Data data ? data.geostep$slices() : List.of(),
            entity instanceof SpeciesBlockEntity species
                ? species.getSpecies() : Species.NULL_SPECIES);
    }

    @Unique
    private static void geostep$restore(final Level level, final BlockPos pos,
                                         final BlockState old, final LayeredRoot.Saved saved) {
        // A full-height state with no saved slices is left exactly as the wrapped call made it;
        // this includes a full-height variant state.
        if (!LayeredRoot.partial(old) && saved.slices().isEmpty()) {
            return;
        }
        final BlockState current = level.getBlockState(pos);
        // If the call turned the position into something other than a soil block with a height
        // property, nothing is restored.
        if (!(current.getBlock() instanceof SoilBlock) || !current.hasProperty(LayeredRoot.HEIGHT)) {
            return;
        }
        BlockState fixed = current
            .setValue(LayeredRoot.HEIGHT, old.getValue(LayeredRoot.HEIGHT))
            .setValue(SoilBlock.IS_VARIANT, old.getValue(SoilBlock.IS_VARIANT));
        // Writes only when something changed; UPDATE_ALL notifies neighbours and sends the change
        // to clients.
        if (!fixed.equals(current)) {
            level.setBlock(pos, fixed, Block.UPDATE_ALL);
        }
        // The block entity is fetched again here because the wrapped call or the setBlock above
        // may have replaced it.
        if (level.getBlockEntity(pos) instanceof SpeciesBlockEntity entity) {
            // Only a saved species that reports itself valid is written back; anything else leaves
            // the new entity's species alone.
            if (saved.species() instanceof Species species && species.isValid()) {
                entity.setSpecies(species);
            }
            // An empty saved list never overwrites slices the new entity may already hold.
            if (entity instanceof LayeredRoot.Data data && !saved.slices().isEmpty()) {
                data.geostep$setSlices(saved.slices());
            }
        }
    }

    @WrapMethod(method = "randomTick")
    private void retainRandomRootCap(final BlockState state, final ServerLevel level,
                                     final BlockPos pos, final RandomSource random,
                                     final Operation<Void> original) {
        // Plain full-height, non-variant soil skips the save and restore entirely.
        if (!LayeredRoot.partial(state)
            && !state.getValue(SoilBlock.IS_VARIANT)) {
            original.call(state, level, pos, random);
            return;
        }
        // The snapshot must be taken before the original call, because that call may replace the
        // block entity holding the slices and species.
        LayeredRoot.Saved saved = geostep$save(level, pos);
        original.call(state, level, pos, random);
        geostep$restore(level, pos, state, saved);
    }

    @WrapMethod(method = "useItemOn")
    private ItemInteractionResult retainSpreadRootCap(
        final ItemStack stack, final BlockState state, final Level level, final BlockPos pos,
        final Player player, final InteractionHand hand, final BlockHitResult hit,
        final Operation<ItemInteractionResult> original) {
        // Plain full-height, non-variant soil goes straight to the original with no snapshot.
        if (!LayeredRoot.partial(state)
            && !state.getValue(SoilBlock.IS_VARIANT)) {
            return original.call(stack, state, level, pos, player, hand, hit);
        }
        LayeredRoot.Saved saved = geostep$save(level, pos);
        // The original's result is kept and returned unchanged after the restore.
        final ItemInteractionResult result =
            original.call(stack, state, level, pos, player, hand, hit);
        geostep$restore(level, pos, state, saved);
        return result;
    }
}
