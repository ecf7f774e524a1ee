/*
 * Redirects the single block lookup inside RuleProcessor.processBlock. While VillagePlacement is
 * active, the template's rule tests see a substitute ground state; at all other times they see the
 * real world block.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;
import dev.verdant.layers.VillagePlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(RuleProcessor.class)
public abstract class VillageRoadRuleMixin {
    /**
     * During village placement the rules test the column's recorded ground material, or a layer
     * there as its base block, so grass layers count as grass.
     */
    @Redirect(method = "processBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState roadGround(LevelReader level, BlockPos pos) {
        // The real state is always read first. Outside a village placement it is returned exactly
        // as read.
        BlockState state = level.getBlockState(pos);
        if (!VillagePlacement.active()) return state;
        BlockState material = VillagePlacement.roadMaterial(level, pos);
        // A null from roadMaterial means nothing was recorded for this position, and only then is
        // the layer check made. A layer's height and waterlogging are dropped, because only the
        // default state of its base block is returned.
        if (material != null) return material;
        return state.getBlock() instanceof TerrainLayerBlock layer ? VerdantLayers.BASE_BLOCKS.get(layer.material).defaultBlockState() : state;
    }
}
