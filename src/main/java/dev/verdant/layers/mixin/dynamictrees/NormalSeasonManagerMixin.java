/*
 * Answers biome lookups made away from the server thread by sampling the noise biome directly.
 * Calls made on the server thread, and calls with a level that is not a ServerLevel, still run the
 * original method.
 */
package dev.verdant.layers.mixin.dynamictrees;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.systems.season.NormalSeasonManager", remap = false)
public abstract class NormalSeasonManagerMixin {
    @Inject(method = "getBiomeForDist", at = @At("HEAD"), cancellable = true)
    private static void sampleWorkerClimate(LevelAccessor level, BlockPos pos, CallbackInfoReturnable<Biome> cir) {
        if (level instanceof ServerLevel server && !server.getServer().isSameThread())
            cir.setReturnValue(server.getUncachedNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2).value());
    }
}
