/*
 * Changes the value of smoothingRadiusInBlocks as tryGetBlockTint reads it. The value becomes 0
 * for terrain layer blocks whose surroundings DhLayerMesh.uniformTint reports as uniform, and the
 * check reads the tint getter's own data source, biome and block state through the shadowed
 * fields.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper_neoforge;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_neoforge;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.compat.DhLayerMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/** Turn off biome tint smoothing for terrain layer blocks whose surroundings have a
    uniform tint; other blocks keep Distant Horizons' normal smoothing. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.common.wrappers.block.AbstractDhTintGetter_neoforge",
       remap = false)
public abstract class LayerTintMixin {
    /**
     * These shadows read fields of the target instance, so each call uses the tint getter's
     * current source, biome and block.
     */
    @Shadow
    protected FullDataSourceV2 fullDataSource;
    @Shadow
    protected BiomeWrapper_neoforge biomeWrapper;
    @Shadow
    protected BlockStateWrapper_neoforge blockStateWrapper;

    /**
     * Only the value read from the field in this method is changed; the stored field keeps its
     * value.
     */
    @ModifyExpressionValue(method = "tryGetBlockTint(Lcom/seibel/distanthorizons/core/pos/blockPos/DhBlockPosMutable;Lnet/minecraft/world/level/ColorResolver;)I",
        at = @At(value = "FIELD", target = "Lcom/seibel/distanthorizons/common/wrappers/block/AbstractDhTintGetter_neoforge;smoothingRadiusInBlocks:I"))
    private int geostep$uniformBiome(int radius) {
        // Checks run left to right, so uniformTint is evaluated only for a positive radius and a
        // layer block. For example, radius 2 on a uniform layer block gives 0, and radius 0 stays
        // 0.
        return radius > 0 && blockStateWrapper.blockState.getBlock() instanceof TerrainLayerBlock
                && DhLayerMesh.uniformTint(fullDataSource, biomeWrapper) ? 0 : radius;
    }
}
