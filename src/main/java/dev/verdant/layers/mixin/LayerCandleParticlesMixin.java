/*
 * Both of AbstractCandleBlock's particle paths, the lit flicker in animateTick and the smoke in
 * extinguish, get their tip positions from getParticleOffsets. Each call is wrapped, and the
 * returned points are shifted straight up by PlantSurface.offset for the candle's state, level and
 * position. The shared helper move does the shifting.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.verdant.layers.PlantSurface;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Raises candle flame and smoke particles by the candle's surface offset. */
@Mixin(AbstractCandleBlock.class)
public abstract class LayerCandleParticlesMixin {
    /**
     * The level, pos and random after the wrapped call's own arguments are animateTick's
     * parameters, captured so the offset can be looked up. The offset uses the state handed to
     * getParticleOffsets.
     */
    @WrapOperation(method = "animateTick", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/AbstractCandleBlock;getParticleOffsets(Lnet/minecraft/world/level/block/state/BlockState;)Ljava/lang/Iterable;"))
    private Iterable<Vec3> litTips(AbstractCandleBlock block, BlockState state,
            Operation<Iterable<Vec3>> original, BlockState animated, Level level, BlockPos pos, RandomSource random) {
        return move(original.call(block, state), PlantSurface.offset(state, level, pos));
    }

    /**
     * extinguish is static, so this wrapper is too. It gets the level as a LevelAccessor, which is
     * passed to PlantSurface.offset in the same way.
     */
    @WrapOperation(method = "extinguish", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/AbstractCandleBlock;getParticleOffsets(Lnet/minecraft/world/level/block/state/BlockState;)Ljava/lang/Iterable;"))
    private static Iterable<Vec3> extinguishedTips(AbstractCandleBlock block, BlockState state,
            Operation<Iterable<Vec3>> original, Player player, BlockState extinguished, LevelAccessor level, BlockPos pos) {
        return move(original.call(block, state), PlantSurface.offset(state, level, pos));
    }

    /**
     * Only the vertical coordinate changes. With an offset of 0.25, a point (0.5, 0.5, 0.5)
     * becomes (0.5, 0.75, 0.5).
     */
    private static Iterable<Vec3> move(Iterable<Vec3> source, double offset) {
        // An offset of exactly zero hands back the original iterable itself, with no new list
        // built. Any other value builds a fresh list.
        if (offset == 0) return source;
        ArrayList<Vec3> result = new ArrayList<>();
        source.forEach(v -> result.add(v.add(0, offset, 0)));
        return result;
    }
}
