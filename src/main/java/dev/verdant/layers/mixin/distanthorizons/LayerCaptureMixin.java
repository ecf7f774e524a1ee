/*
 * Wraps each setSingleColumn call made while a chunk is turned into Distant Horizons full data. It
 * scans the column's packed data points for a terrain layer block below full height. If one is
 * found, it passes MERGE_SAME_BLOCKS instead of the requested compression mode, and otherwise
 * forwards every argument unchanged.
 */
package dev.verdant.layers.mixin.distanthorizons;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;

import dev.verdant.layers.TerrainLayerBlock;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Store columns containing part-height terrain layers with MERGE_SAME_BLOCKS; every
    other column keeps the compression mode Distant Horizons asked for. */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.LodDataBuilder",
       remap = false)
public abstract class LayerCaptureMixin {
    @WrapOperation(method = "createFromChunk",
        at = @At(value = "INVOKE", target = "Lcom/seibel/distanthorizons/core/dataObjects/fullData/sources/FullDataSourceV2;setSingleColumn(Lit/unimi/dsi/fastutil/longs/LongArrayList;IILcom/seibel/distanthorizons/api/enums/worldGeneration/EDhApiWorldGenerationStep;Lcom/seibel/distanthorizons/api/enums/config/EDhApiWorldCompressionMode;)V"))
    private static void geostep$exactPartialColumn(FullDataSourceV2 source, LongArrayList points,
            int x, int z, EDhApiWorldGenerationStep step, EDhApiWorldCompressionMode mode,
            Operation<Void> original) {
        EDhApiWorldCompressionMode selected = mode;
        // Each entry is a packed long; its id is looked up in the source's mapping to get the
        // wrapped Minecraft block state.
        for (int y = 0; y < points.size(); y++) {
            Object block = source.mapping.getBlockStateWrapper(
                    FullDataPointUtil.getId(points.getLong(y))).getWrappedMcObject();
            // Eight layers is a full block, so a state with 3 layers switches the mode while one
            // with 8 does not; wrapped objects that are not BlockStates are skipped.
            if (block instanceof BlockState state && state.getBlock() instanceof TerrainLayerBlock
                    && state.getValue(TerrainLayerBlock.LAYERS) < 8) {
                selected = EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS;
                // One matching point is enough, so the scan stops at the first.
                break;
            }
        }
        // An empty point list, or a column with no partial layer, passes the original mode
        // through.
        original.call(source, points, x, z, step, selected);
    }
}
