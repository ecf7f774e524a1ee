/*
 * Tells a grass-blade mesher where blades start: grass() accepts only unwaterlogged grass layers,
 * and bladeBase returns their top height or shifts the caller's base by the plant surface offset
 * for grounded plants.
 */
package dev.verdant.layers.compat;

import dev.verdant.layers.PlantSurface;
import dev.verdant.layers.TerrainLayerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class GrassierGrassSupport {
    private GrassierGrassSupport() {
    }

    public static boolean grass(BlockState state) {
        return state.getBlock() instanceof TerrainLayerBlock layer
                && layer.material.equals("grass") && !state.getValue(TerrainLayerBlock.WATERLOGGED);
    }

    public static float bladeBase(BlockGetter view, BlockPos pos, float original) {
        var state = view.getBlockState(pos);
        if (grass(state)) {
            // Eight layers make a full block, so 3 layers gives a base of 0.375.
            return state.getValue(TerrainLayerBlock.LAYERS) / 8.0F;
        }
        return PlantSurface.grounded(state.getBlock()) ? original + (float) PlantSurface.offset(state, view, pos) : original;
    }
}
