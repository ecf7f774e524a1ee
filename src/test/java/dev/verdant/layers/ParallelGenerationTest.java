/*
 * Checks ParallelGeneration.dispatch across a server's life. After the about-to-start event, a
 * SURFACE step runs its work on a thread whose name starts with Geostep Worldgen-, while a
 * FEATURES step runs on the calling thread. Once the stopping and stopped events are posted, that
 * worker ends and SURFACE work also runs on the caller. The work lambda records the thread it runs
 * on, so each dispatch can be checked.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkDependencies;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.junit.jupiter.api.Test;

/** Parallel generation: what ParallelGenerationMixin hands to ParallelGeneration.dispatch. */
class ParallelGenerationTest {
    /**
     * Builds a step for the given status with no dependencies on either side.
     */
    private static ChunkStep step(ChunkStatus status) {
        ChunkDependencies none = new ChunkDependencies(List.of());
        return new ChunkStep(status, none, none, 0);
    }

    @Test
    void surfaceStepsRunOnTheWorkersUntilTheServerStops() throws Exception {
        StandInLauncher.load();
        // Skips the test rather than failing it when the mode yields no worker thread on this
        // machine.
        assumeTrue(ParallelGeneration.workers() > 0, "the generation mode gives no worker on this machine");
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server);
        WorldGenContext context = new WorldGenContext(level, new NoiseBasedChunkGenerator());
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), level, level.defaultBiome());
        AtomicReference<Thread> ranOn = new AtomicReference<>();
        // Records the running thread and returns an already completed future of the chunk, so
        // dispatch's result must be that same chunk.
        Supplier<CompletableFuture<ChunkAccess>> work = () -> {
            ranOn.set(Thread.currentThread());
            return CompletableFuture.completedFuture(chunk);
        };
        // The worker dispatch is expected only after this event.
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        Thread worker;
        try {
            // Waits at most ten seconds for the worker.
            assertSame(chunk, ParallelGeneration.dispatch(context, step(ChunkStatus.SURFACE), chunk, work).get(10, TimeUnit.SECONDS));
            worker = ranOn.get();
            assertTrue(worker.getName().startsWith("Geostep Worldgen-"), worker.getName());
            ParallelGeneration.dispatch(context, step(ChunkStatus.FEATURES), chunk, work).get();
            assertSame(Thread.currentThread(), ranOn.get(), "other steps run inline");
        } finally {
            // Posted in finally so the stop events run even when an assertion above fails.
            NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        }
        // Waits up to five seconds for the worker thread to end.
        worker.join(5000);
        assertFalse(worker.isAlive(), "stopping the server closes the executor");
        ParallelGeneration.dispatch(context, step(ChunkStatus.SURFACE), chunk, work).get();
        assertSame(Thread.currentThread(), ranOn.get(), "after the stop a surface step runs inline");
    }
}
