/*
 * Helpers shared by mixed layer stacks. They read a position's slice list, derive the plain layer
 * state of the top material, add one layer of a chosen material onto an existing stack, and write
 * a slice list back to the world. tryPlace reads the current slices, appends the selected
 * material, checks permission, space and collision, and then calls set. set writes a plain layer
 * block when every slice matches and the mixed block otherwise, storing the list in its block
 * entity.
 */
package dev.verdant.layers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class MixedLayers {
    private MixedLayers() {}

    /**
     * Returns the slice materials from bottom to top, always exactly LAYERS long. A stored list
     * that is too short is padded with its top material, and one that is too long is cut from the
     * top: [dirt, sand] at height 4 gives [dirt, sand, sand, sand]. Plain layer blocks, and mixed
     * ones without an entity or stored slices, give height copies of the block's material.
     */
    public static List<String> slices(BlockGetter level, BlockPos position, BlockState state) {
        int height = state.getValue(TerrainLayerBlock.LAYERS);
        if (state.getBlock() instanceof MixedTerrainLayerBlock &&
                level.getBlockEntity(position) instanceof MixedLayerEntity entity &&
                !entity.slices().isEmpty()) {
            var stored = entity.slices();
            // A stored list whose size already matches is returned as it is.
            if (stored.size() == height) {
                return stored;
            }
            var padded = new ArrayList<>(stored);
            while (padded.size() < height) {
                padded.add(padded.getLast());
            }
            // The list is cut to the height and then copied, so the result is unmodifiable.
            return List.copyOf(padded.subList(0, height));
        }
        // The cast requires the state to belong to a TerrainLayerBlock.
        return Collections.nCopies(height, ((TerrainLayerBlock) state.getBlock()).material);
    }

    /**
     * Builds the plain layer state of the top slice's material, carrying over the mixed block's
     * height, moisture (0 when absent) and waterlogging, so that material's block can answer
     * behaviour queries. Materials without moisture ignore that value through trySetValue.
     */
    public static BlockState topState(BlockGetter level, BlockPos position, BlockState mixed) {
        var slices = slices(level, position, mixed);
        return VerdantLayers.LAYERS.get(slices.getLast()).get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, mixed.getValue(TerrainLayerBlock.LAYERS))
                .trySetValue(TerrainLayerBlock.MOISTURE,
                        mixed.getOptionalValue(TerrainLayerBlock.MOISTURE).orElse(0))
                .setValue(TerrainLayerBlock.WATERLOGGED,
                        mixed.getValue(TerrainLayerBlock.WATERLOGGED));
    }

    /**
     * Returns null when this helper does not handle the target: it is not a layer block, it is
     * already full, or it is a uniform stack of the selected block. Returns FAIL when a
     * permission, space or collision check rejects the placement. Otherwise it returns a sided
     * success.
     */
    public static InteractionResult tryPlace(BlockPlaceContext context, TerrainLayerBlock selected) {
        var level = context.getLevel();
        var position = context.getClickedPos();
        // When the click does not replace the clicked block, the context's position is the
        // neighbouring spot. Stepping back against the face returns to the block that was clicked.
        if (!context.replacingClickedOnBlock()) {
            position = position.relative(context.getClickedFace().getOpposite());
        }
        var targetState = level.getBlockState(position);
        if (!(targetState.getBlock() instanceof TerrainLayerBlock target) ||
                targetState.getValue(TerrainLayerBlock.LAYERS) == 8) {
            return null;
        }
        // A mixed target always accepts the new layer, while a uniform stack accepts it only when
        // the selected block is different.
        if (!(target instanceof MixedTerrainLayerBlock)) {
            // The same material on a uniform stack is left to the normal layer placement.
            if (target == selected) {
                return null;
            }
        }
        var player = context.getPlayer();
        // Permission checks run only when there is a player.
        if (player != null && (!player.mayUseItemAt(
                position, context.getClickedFace(), context.getItemInHand()) ||
                !level.mayInteract(player, position))) {
            return InteractionResult.FAIL;
        }
        // For example, three sand layers with dirt selected become [sand, sand, sand, dirt] at
        // LAYERS 4. Because full targets were rejected earlier, the size never goes above 8.
        var slices = new ArrayList<>(slices(level, position, targetState));
        slices.add(selected.material);
        // This candidate state is used only for the space and collision checks. set builds the
        // state that is actually written.
        var state = VerdantLayers.MIXED_LAYER.get().defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, slices.size())
                .setValue(TerrainLayerBlock.WATERLOGGED, slices.size() < 8 &&
                        targetState.getValue(TerrainLayerBlock.WATERLOGGED));
        if (!PlacedBlockOffsets.spaceFor(level, position, state)) {
            return InteractionResult.FAIL;
        }
        if (!level.isUnobstructed(state, position,
                player == null ? CollisionContext.empty() : CollisionContext.of(player))) {
            return InteractionResult.FAIL;
        }
        // The world change, sound, event and item use happen only on the server. The client still
        // gets a success from sidedSuccess.
        if (!level.isClientSide) {
            set(level, position, slices, targetState.getValue(TerrainLayerBlock.WATERLOGGED));
            SoundType sound = selected.defaultBlockState().getSoundType(level, position, player);
            // Volume is averaged with 1 and pitch is scaled by 0.8. A sound with volume 1 and
            // pitch 1 plays at 1 and 0.8.
            level.playSound(null, position, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1F) / 2F, sound.getPitch() * 0.8F);
            level.gameEvent(player, GameEvent.BLOCK_PLACE, position);
            // Creative instabuild does not use up the item.
            if (player == null || !player.getAbilities().instabuild) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    public static void set(Level level, BlockPos position, List<String> slices, boolean waterlogged) {
        // Accepts only lists of 1 to 8 slices, matching the LAYERS range.
        if (slices.isEmpty() || slices.size() > 8) {
            throw new IllegalArgumentException("Invalid stack height");
        }
        // A uniform list collapses to that material's plain layer block, so no entity is needed.
        // For example, [sand, sand] becomes a sand layer of height 2.
        boolean uniform = slices.stream().allMatch(slices.getFirst()::equals);
        var block = uniform ?
                VerdantLayers.LAYERS.get(slices.getFirst()).get() :
                VerdantLayers.MIXED_LAYER.get();
        BlockState state = block.defaultBlockState()
                .setValue(TerrainLayerBlock.LAYERS, slices.size())
                .setValue(TerrainLayerBlock.WATERLOGGED, waterlogged && slices.size() < 8);
        if (!uniform) {
            // TRANSLUCENT records whether any slice is transparent. The mixed block uses it for
            // occlusion and light.
            state = state.setValue(MixedTerrainLayerBlock.TRANSLUCENT,
                    slices.stream().anyMatch(BuildingMaterials::transparent));
        }
        level.setBlock(position, state, Block.UPDATE_CLIENTS);
        // The entity is looked up after setBlock has placed the mixed state, so the slices are
        // stored on the entity of the new block.
        if (!uniform && level.getBlockEntity(position) instanceof MixedLayerEntity entity) {
            entity.setSlices(slices);
        }
        // Neighbours are notified with whichever block was chosen.
        level.updateNeighborsAt(position, block);
    }
}
