package dev.verdant.layers.mixin;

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
    /** During village placement the rules test the column's recorded ground material, so grass layers count as grass. */
    @Redirect(method = "processBlock",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/LevelReader;getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState roadGround(LevelReader level, BlockPos pos) {
        BlockState material = VillagePlacement.active() ? VillagePlacement.roadMaterial(level, pos) : null;
        return material != null ? material : level.getBlockState(pos);
    }
}
