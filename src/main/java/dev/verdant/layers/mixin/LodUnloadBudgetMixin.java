/*
 * Three hooks on processUnloads share geostep$unloadDeadline. The head hook sets it on every call,
 * and the poll and size wrappers read it later in the same call. A deadline of zero turns all
 * three into pass-throughs.
 */
package dev.verdant.layers.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.verdant.layers.lod.VoxelServer;

import java.util.Queue;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While the level has LOD generation, chunk unloading per tick stops after a two millisecond
 * budget; whatever is left in the queue waits for the next tick.
 */
@Mixin(ChunkMap.class)
abstract class LodUnloadBudgetMixin {
    /**
     * The chunk map's level, used to ask VoxelServer whether a budget applies.
     */
    @Shadow @Final private ServerLevel level;
    /**
     * Zero means no budget for the current processUnloads call. Every call overwrites it, so a
     * deadline never carries over from an earlier tick.
     */
    @Unique private long geostep$unloadDeadline;

    @ModifyVariable(method = "processUnloads", at = @At("HEAD"), argsOnly = true)
    private BooleanSupplier geostep$yieldUnloadRetries(BooleanSupplier original) {
        // 2_000_000 nanoseconds is the two millisecond budget. A nanoTime of 10_000_000 gives a
        // deadline of 12_000_000.
        geostep$unloadDeadline = VoxelServer.hasGeneration(level) ? System.nanoTime() + 2_000_000L : 0L;
        if (geostep$unloadDeadline == 0L) return original;
        // Copied to a local, so the supplier keeps this call's deadline even if the field changes
        // later. Past the deadline the supplier answers false without asking the original. Before
        // it, the original decides.
        long deadline = geostep$unloadDeadline;
        return () -> System.nanoTime() < deadline && original.getAsBoolean();
    }

    @WrapOperation(method = "processUnloads", at = @At(value = "INVOKE", target = "Ljava/util/Queue;poll()Ljava/lang/Object;"))
    private Object geostep$yieldLargeUnloadQueue(Queue<?> unloads, Operation<Object> original) {
        // A null is what poll returns for an empty Queue, so once the deadline passes the
        // remaining entries look drained and stay queued.
        if (geostep$unloadDeadline != 0L && System.nanoTime() >= geostep$unloadDeadline) return null;
        return original.call(unloads);
    }

    @WrapOperation(method = "processUnloads", at = @At(value = "INVOKE", target = "Ljava/util/Queue;size()I"))
    private int geostep$constantTimeUnloadBudget(Queue<?> unloads, Operation<Integer> original) {
        // While a budget is set, the real queue size is never read, and 2_000 is reported in its
        // place.
        return geostep$unloadDeadline != 0L ? 2_000 : original.call(unloads);
    }
}
