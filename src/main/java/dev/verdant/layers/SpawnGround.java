/*
 * Maps a dry terrain layer to the default state of its base block so spawn rules can judge it as
 * that block. Mixed layers are first resolved to their top layer, and moisture is carried over
 * when the base block has that property. isValidSupport then asks the mapped state whether the
 * entity type may spawn there.
 */
package dev.verdant.layers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Presents solid terrain layers as ordinary ground for spawn logic without changing
 * their breaking behavior.
 */
public final class SpawnGround {
    private SpawnGround() {
    }

    public static BlockState appearance(BlockState state, BlockGetter level, BlockPos pos) {
        if (!(state.getBlock() instanceof TerrainLayerBlock layer) || !state.getFluidState().isEmpty()) {
            return state;
        }
        if (layer instanceof MixedTerrainLayerBlock) {
            state = MixedLayers.topState(level, pos, state);
            layer = (TerrainLayerBlock) state.getBlock();
        }
        BlockState appearance = VerdantLayers.BASE_BLOCKS.get(layer.material).defaultBlockState();
        if (appearance.hasProperty(TerrainLayerBlock.MOISTURE)) {
            appearance = appearance.setValue(TerrainLayerBlock.MOISTURE, state.getValue(TerrainLayerBlock.MOISTURE));
        }
        return appearance;
    }

    /** A terrain layer supports a spawn when the ground it presents as would. */
    public static boolean isValidSupport(BlockState state, BlockGetter level, BlockPos pos, EntityType<?> type) {
        if (!state.getFluidState().isEmpty()) {
            return false;
        }
        BlockState appearance = appearance(state, level, pos);
        // This is an identity comparison: appearance returns the very same state for anything that
        // is not a terrain layer, so such blocks are never accepted here.
        return appearance != state && appearance.isValidSpawn(level, pos, type);
    }
}
