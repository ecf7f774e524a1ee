/*
 * Keeps one GenerationExecutor per running server, created on ServerAboutToStartEvent when
 * workers() is positive, then closed and removed on ServerStoppedEvent with its summary logged.
 * dispatch decides for each chunk step whether its work goes to that executor or runs at once on
 * the calling thread. report describes the current state. ENGINES is keyed by server identity and
 * synchronized, so lookups and the start and stop updates are serialized.
 */
package dev.verdant.layers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.chunk.status.ChunkStep;
import net.minecraft.world.level.chunk.status.WorldGenContext;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "verdantlayers")
public final class ParallelGeneration {
    private static final Logger LOG = LoggerFactory.getLogger("GeostepGeneration");
    private static final Map<MinecraftServer, GenerationExecutor> ENGINES = Collections.synchronizedMap(new IdentityHashMap<>());
    private ParallelGeneration() { }

    public static boolean c2me() { return ModList.get().isLoaded("c2me"); }
    public static int workers() {
        // The count comes from the configured mode, given whether c2me is loaded, the core count
        // and the JVM maximum heap.
        return IntegrationSettings.generationMode().workers(c2me(), Runtime.getRuntime().availableProcessors(), Runtime.getRuntime().maxMemory());
    }

    @SubscribeEvent
    public static void starting(ServerAboutToStartEvent event) {
        int workers = workers();
        if (workers > 0) ENGINES.put(event.getServer(), new GenerationExecutor(workers, 128, "Geostep Worldgen-"));
        // status reads C2ME whenever that mod is loaded, even if workers were also started.
        LOG.info("PARALLEL_GENERATION_START mode={} workers={} c2me={} status={}", IntegrationSettings.generationMode(), workers, c2me(), c2me() ? "C2ME" : (workers > 0 ? "GEOSTEP" : "OFF"));
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        GenerationExecutor engine = ENGINES.remove(event.getServer());
        if (engine != null) {
            engine.close();
            LOG.info("PARALLEL_GENERATION_STOP {}", engine.summary());
        }
    }

    public static CompletableFuture<ChunkAccess> dispatch(WorldGenContext context, ChunkStep step, ChunkAccess chunk, Supplier<CompletableFuture<ChunkAccess>> operation) {
        // Only SURFACE and CARVERS steps are handed off, and only from the exact
        // NoiseBasedChunkGenerator class, with no block writes outside the chunk, on a ProtoChunk
        // without below-zero retrogen that is still short of the target status. Anything else,
        // including generator subclasses, runs operation directly.
        if (context.generator().getClass() != NoiseBasedChunkGenerator.class || step.blockStateWriteRadius() != 0
                || (step.targetStatus() != ChunkStatus.SURFACE && step.targetStatus() != ChunkStatus.CARVERS)
                || !(chunk instanceof ProtoChunk proto) || proto.getBelowZeroRetrogen() != null
                || !chunk.getPersistedStatus().isBefore(step.targetStatus())) return operation.get();
        GenerationExecutor engine = ENGINES.get(context.level().getServer());
        // With no engine for this server, either none started or it has already stopped, the step
        // runs inline.
        return engine == null ? operation.get() : engine.submit(operation);
    }

    public static String report(MinecraftServer server) {
        GenerationExecutor engine = ENGINES.get(server);
        // workers is computed again here, so it reflects current settings rather than the count
        // the engine started with.
        return "mode=" + IntegrationSettings.generationMode() + " workers=" + workers() + " c2me=" + c2me() + " " + (engine == null ? "inactive" : engine.summary());
    }
}
