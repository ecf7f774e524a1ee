/*
 * Hooks LevelChunk.setBlockState on return and tells VoxelServer.changed which position was
 * changed in a server level.
 */
package dev.verdant.layers.mixin;

import dev.verdant.layers.lod.VoxelServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports every block that actually changes in a server chunk to the LOD server. */
@Mixin(LevelChunk.class)
abstract class LodChunkChangeMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void geostep$changed(BlockPos pos, BlockState state, boolean gravity,
                                 CallbackInfoReturnable<BlockState> result) {
        // The returned previous state is compared with the new one. A null result, or one equal to
        // state, is not reported, so writes that change nothing are skipped. Chunks whose level is
        // not a ServerLevel are ignored too.
        if (result.getReturnValue() != null && !result.getReturnValue().equals(state)
                && ((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level)
            VoxelServer.changed(level, pos);
    }
}
