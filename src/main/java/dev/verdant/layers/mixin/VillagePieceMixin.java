/*
 * Changes the position that a pool-element structure piece passes to StructurePoolElement.place
 * during postProcess. While village placement is active, the position is raised by the shared
 * VillagePlacement offset.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.VillagePlacement;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(PoolElementStructurePiece.class)
public abstract class VillagePieceMixin {
    /** A village piece lands shifted by the offset VillageStartMixin set for it. */
    @ModifyArg(method = "postProcess",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/structure/pools/StructurePoolElement;place"))
    private BlockPos shiftVillagePiece(BlockPos position) {
        // When no placement is active, the position passes through unchanged. A negative offset
        // makes above move the piece downward instead.
        return VillagePlacement.active() ? position.above(VillagePlacement.OFFSET.get()) : position;
    }
}
