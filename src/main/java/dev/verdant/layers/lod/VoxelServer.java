/*
 * Serves detailed terrain snapshots of single overworld chunks to players who ask for them, and
 * keeps those snapshots valid as blocks change. A request is answered from an in-memory LRU cache,
 * from a saved file read on a small worker pool, or by loading the chunk to FULL status and
 * capturing it on the server thread, then writing it to disk. Each level's Context holds the
 * queues, jobs and counters; server-thread code and worker threads share it, and workers hand
 * results back through server.execute. Block changes mark chunks dirty, cancel their jobs and,
 * once edits settle, delete their files and notify LodServer.
 */
package dev.verdant.layers.lod;

import dev.verdant.layers.mixin.LodChunkFutureAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "verdantlayers")
public final class VoxelServer {
    private static final Logger LOG = LoggerFactory.getLogger("GeostepDetail");
    /**
     * One Context per level, created lazily by request or early by loaded, and dropped by stop.
     */
    private static final Map<ServerLevel, Context> WORLDS = new ConcurrentHashMap<>();
    /**
     * Built lazily by workers(), and shut down and nulled on stopping and stop so a later server
     * gets a new pool.
     */
    private static ThreadPoolExecutor workers;
    /**
     * Cap on concurrent jobs per level: a third of the cores, kept between 2 and 8; with 12 cores
     * this is 4.
     */
    private static final int JOBS = Math.clamp(Runtime.getRuntime().availableProcessors() / 3, 2, 8);
    /**
     * Worker thread count: a sixth of the cores, kept between 1 and 3; with 12 cores this is 2.
     */
    private static final int IO_WORKERS = Math.clamp(Runtime.getRuntime().availableProcessors() / 6, 1, 3);
    private static final TicketType<ChunkPos> TICKET =
            TicketType.create("geostep_distant_mesh", Comparator.comparingLong(ChunkPos::toLong));
    /**
     * Chosen relative to 33 so that the region ticket added in load keeps the chunk at the FULL
     * status level while it is generated.
     */
    private static final int TICKET_DISTANCE = 33 - ChunkLevel.byStatus(ChunkStatus.FULL);

    private record Waiting(UUID player, VoxelNetwork.Request request) {}

    /**
     * One in-flight request for one chunk key, owned by processing until finish, cancel or
     * markChanged removes it.
     */
    private static final class Job {
        final UUID player;
        /**
         * Volatile because request can swap in a newer request from the same player while a worker
         * reads it.
         */
        volatile VoxelNetwork.Request request;
        /**
         * Value of revisions for the key when the job began; current() rejects the job once that
         * count moves.
         */
        final long revision;
        final boolean forceCapture;
        volatile boolean cancelled;
        /**
         * True when the job will capture a live chunk; markChanged then leaves the job running,
         * because the capture will include the change.
         */
        volatile boolean fresh;
        volatile boolean captured;
        /**
         * Not volatile: only server-thread code sets or clears it, through load's server task and
         * release.
         */
        boolean ticket;
        volatile FutureTask<Void> task;
        long started;
        Job(UUID player, VoxelNetwork.Request request, long revision, boolean forceCapture) {
            this.player = player;
            this.request = request;
            this.revision = revision;
            this.forceCapture = forceCapture;
            this.fresh = forceCapture;
        }
    }

    private record Capture(long key, Job job, ChunkAccess chunk) {}

    /**
     * Ticks of the first and latest change to a chunk, used by tick to wait for edits to settle
     * before flushing.
     */
    private static final class Dirty {
        final int first;
        int last;
        Dirty(int tick) { first = tick; last = tick; }
    }

    private static final class Context {
        /**
         * Access order is on, so the first entry in iteration is the least recently used and put
         * evicts it first.
         */
        final LinkedHashMap<Long, byte[]> cached = new LinkedHashMap<>(1024, 0.75f, true);
        final ArrayDeque<Waiting> queue = new ArrayDeque<>();
        final ArrayDeque<Capture> captures = new ArrayDeque<>();
        final Map<Long, Job> processing = new HashMap<>();
        /**
         * Keys each player has queued or in processing; request caps this at 8 per player.
         */
        final Map<UUID, Set<Long>> playerPending = new HashMap<>();
        /**
         * Change count per key since the last saved result; delete clears it only after the file
         * is really removed, so a failed delete leaves it nonzero and forces a new capture.
         */
        final Map<Long, Long> revisions = new HashMap<>();
        final Map<Long, Long> diskVersions = new HashMap<>();
        final LinkedHashMap<Long, Dirty> dirty = new LinkedHashMap<>();
        final Object diskLock = new Object();
        /**
         * Keys that have a saved file or a capture; changed ignores blocks in any other chunk.
         */
        final Set<Long> watched = ConcurrentHashMap.newKeySet();
        /**
         * Concurrent set for changes reported off the server thread, applied later by drainChanges
         * on the tick.
         */
        final Set<Long> incoming = ConcurrentHashMap.newKeySet();
        boolean cacheIndexReady = true;
        volatile boolean closing;
        final Path directory;
        long bytes;
        long generated;
        long memoryHits;
        long captureNanos;
        long completed;
        boolean participating;

        Context(ServerLevel level) {
            // A 64-bit hash over every block state's string form names the directory, so a change
            // in the registered states starts a new empty cache.
            long hash = 0xCBF29CE484222325L;
            for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
                hash ^= state.toString().hashCode();
                hash *= 0x100000001B3L;
            }
            directory = level.getServer().getWorldPath(LevelResource.ROOT)
                    .resolve("geostep-lod-v5").resolve(Long.toHexString(hash));
            // Files are named "x_z.bin"; parsing the name back gives the key, so chunks saved by
            // earlier sessions are watched for changes.
            if (Files.isDirectory(directory)) {
                try (var files = Files.newDirectoryStream(directory, "*.bin")) {
                    for (Path file : files) {
                        String name = file.getFileName().toString();
                        int split = name.indexOf('_');
                        try {
                            if (split > 0) {
                                int x = Integer.parseInt(name.substring(0, split));
                                int z = Integer.parseInt(name.substring(split + 1, name.length() - 4));
                                watched.add(ChunkPos.asLong(x, z));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                } catch (IOException exception) {
                    // If the index cannot be listed, unwatched files may be stale, so load never
                    // reuses files for this context.
                    cacheIndexReady = false;
                    LOG.warn("Distant cache index unavailable; recapturing instead of reusing stale files", exception);
                }
            }
        }

        /**
         * Adds or replaces an entry, adjusting bytes by the size difference, then evicts least
         * recently used entries until the cache holds at most 64 MiB and 4096 entries.
         */
        void put(long key, byte[] data) {
            byte[] old = cached.put(key, data);
            bytes += data.length - (old == null ? 0 : old.length);
            while (bytes > 64 * 1024 * 1024 || cached.size() > 4096) {
                var entry = cached.entrySet().iterator().next();
                bytes -= entry.getValue().length;
                cached.remove(entry.getKey());
            }
        }
    }

    private static ThreadPoolExecutor workers() {
        if (workers == null) {
            // The queue holds 32 tasks; when it is full execute throws and io fails the job at
            // once.
            workers = new ThreadPoolExecutor(IO_WORKERS, IO_WORKERS, 15, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(32), runnable -> {
                        Thread thread = new Thread(runnable, "Geostep exact terrain");
                        thread.setDaemon(true);
                        thread.setPriority(Thread.NORM_PRIORITY - 1);
                        return thread;
                    });
        }
        return workers;
    }

    /**
     * Entry point for a player's chunk request; checks, in order: legacy support, running server,
     * overworld, matching session, coordinate range and distance.
     */
    public static void request(ServerPlayer player, VoxelNetwork.Request request) {
        if (!DistantLodSettings.legacyAvailable()) return;
        ServerLevel level = player.serverLevel();
        if (!level.getServer().isRunning() || level.dimension() != Level.OVERWORLD
                || !LodServer.sessionMatches(level, request.session())) return;
        int x = request.x();
        int z = request.z();
        // 1,875,000 chunks is 30,000,000 blocks on each axis.
        if (Math.abs((long) x) > 1_875_000 || Math.abs((long) z) > 1_875_000) return;
        // Distance from the player to the chunk centre in blocks; 2592 blocks is 162 chunks.
        if (Math.hypot(x * 16.0 + 8.0 - player.getX(), z * 16.0 + 8.0 - player.getZ()) > 2592.0) return;
        Context context = WORLDS.computeIfAbsent(level, Context::new);
        if (context.closing) return;
        context.participating = true;
        long key = ChunkPos.asLong(x, z);
        Set<Long> pending = context.playerPending.computeIfAbsent(player.getUUID(), ignored -> new HashSet<>());
        // A repeat of a pending key: if this player's job is already running, only its request is
        // replaced so the reply carries the newest serial; otherwise the queued copy is dropped
        // and the request is treated as new.
        if (pending.contains(key)) {
            Job running = context.processing.get(key);
            if (running != null && running.player.equals(player.getUUID())) {
                running.request = request;
                return;
            }
            context.queue.removeIf(waiting ->
                    waiting.player.equals(player.getUUID())
                            && ChunkPos.asLong(waiting.request.x(), waiting.request.z()) == key);
            pending.remove(key);
        }
        if (pending.size() >= 8) return;
        byte[] cached = context.cached.get(key);
        if (cached != null) {
            context.memoryHits++;
            PacketDistributor.sendToPlayer(player, new VoxelNetwork.Reply(request.session(), x, z, request.serial(), cached));
            return;
        }
        // Queued rather than started when all job slots are used, another job holds the key, or
        // the chunk has unflushed changes; beyond 24 queued entries the request is dropped without
        // a reply.
        if (context.processing.size() >= JOBS || context.processing.containsKey(key)
                || context.dirty.containsKey(key)) {
            if (context.queue.size() < 24) {
                pending.add(key);
                context.queue.add(new Waiting(player.getUUID(), request));
            }
            return;
        }
        long revision = context.revisions.getOrDefault(key, 0L);
        // forceCapture is set when the change count differs from the disk version, which defaults
        // to 0, so any recorded change skips the saved file.
        Job job = new Job(player.getUUID(), request, revision,
                context.diskVersions.getOrDefault(key, 0L) != revision);
        context.processing.put(key, job);
        pending.add(key);
        job.started = System.nanoTime();
        io(level, context, key, job, () -> load(level, context, key, job));
    }

    /**
     * Wraps the work in a FutureTask so cancel(true) can interrupt it; a rejected task fails the
     * job on the calling thread.
     */
    private static void io(ServerLevel level, Context context, long key, Job job, Runnable work) {
        job.task = new FutureTask<>(() -> {
            work.run();
            return null;
        });
        try {
            workers().execute(job.task);
        } catch (RejectedExecutionException busy) {
            finish(level, context, key, job, null, busy);
        }
    }

    /**
     * Guard run before any stored result is used: the job must still own its key in the live
     * context, and no change may have raised the key's revision since it began.
     */
    private static boolean current(ServerLevel level, Context context, long key, Job job) {
        return !context.closing && !job.cancelled && level.getServer().isRunning()
                && WORLDS.get(level) == context && context.processing.get(key) == job
                && context.revisions.getOrDefault(key, 0L) == job.revision;
    }

    /**
     * Runs on a worker. A saved file is used only if its size is within VoxelChunk.MAX_COMPRESSED,
     * it decodes and its coordinates match; any other outcome leaves data null and falls back to
     * generation.
     */
    private static void load(ServerLevel level, Context context, long key, Job job) {
        MinecraftServer server = level.getServer();
        int x = job.request.x();
        int z = job.request.z();
        try {
            Path file = context.directory.resolve(x + "_" + z + ".bin");
            byte[] data = null;
            if (context.cacheIndexReady && !job.forceCapture && Files.isRegularFile(file)
                    && Files.size(file) <= VoxelChunk.MAX_COMPRESSED) {
                try {
                    data = Files.readAllBytes(file);
                    VoxelChunk decoded = VoxelChunk.decode(data);
                    if (decoded.x() != x || decoded.z() != z) data = null;
                } catch (Exception invalid) {
                    data = null;
                }
            }
            if (context.closing || job.cancelled) throw new CancellationException();
            if (data == null) {
                // Tickets and chunk requests go through the server thread; the job is marked fresh
                // before the ticket so edits from here on are left to the live capture.
                server.execute(() -> {
                    if (!current(level, context, key, job)) return;
                    job.fresh = true;
                    ChunkPos pos = new ChunkPos(x, z);
                    level.getChunkSource().addRegionTicket(TICKET, pos, TICKET_DISTANCE, pos);
                    job.ticket = true;
                    try {
                        CompletableFuture<ChunkResult<ChunkAccess>> future =
                                ((LodChunkFutureAccess) level.getChunkSource())
                                        .geostep$requestChunk(x, z, ChunkStatus.FULL, true);
                        // Runs generation tasks now so the chunk request starts without waiting
                        // for the next scheduler pass.
                        level.getChunkSource().chunkMap.runGenerationTasks();
                        future.whenComplete((result, error) -> {
                            if (context.closing || job.cancelled) return;
                            server.execute(() -> {
                                if (!current(level, context, key, job)) return;
                                ChunkAccess chunk = result == null ? null : result.orElse(null);
                                if (error != null || chunk == null) {
                                    finish(level, context, key, job, null,
                                            new IllegalStateException("Terrain chunk unavailable", error));
                                    return;
                                }
                                // Only queued here; tick captures at most two chunks per tick to
                                // bound time spent on the server thread.
                                context.captures.add(new Capture(key, job, chunk));
                            });
                        });
                    } catch (Exception exception) {
                        finish(level, context, key, job, null, exception);
                    }
                });
            } else {
                byte[] completed = data;
                server.execute(() -> finish(level, context, key, job, completed, null));
            }
        } catch (Exception exception) {
            if (!context.closing && !job.cancelled) {
                server.execute(() -> finish(level, context, key, job, null, exception));
            }
        }
    }

    /**
     * Runs on the server thread from tick: copies the loaded chunk, then encodes and writes it on
     * a worker.
     */
    private static void capture(ServerLevel level, Context context, Capture capture) {
        long key = capture.key;
        Job job = capture.job;
        if (!current(level, context, key, job)) return;
        try {
            long start = System.nanoTime();
            VoxelChunk snapshot = VoxelChunk.capture(capture.chunk, level);
            job.captured = true;
            // The snapshot already reflects changes seen off-thread before now, so those pending
            // entries are dropped.
            context.incoming.remove(key);
            context.watched.add(key);
            context.captureNanos += System.nanoTime() - start;
            context.generated++;
            release(level, job);
            io(level, context, key, job, () -> {
                try {
                    if (context.closing || job.cancelled) return;
                    byte[] data = snapshot.encode();
                    Files.createDirectories(context.directory);
                    Path file = context.directory.resolve(snapshot.x() + "_" + snapshot.z() + ".bin");
                    // Written to a temp file first and moved into place under diskLock, so delete
                    // and the move never interleave and no partly written file is left at the
                    // final name.
                    Path temp = Files.createTempFile(context.directory, "snapshot-", ".tmp");
                    try {
                        Files.write(temp, data);
                        synchronized (context.diskLock) {
                            if (context.closing || job.cancelled) return;
                            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } finally {
                        // After a successful move the temp path no longer exists and this does
                        // nothing; after a failure it removes the leftover.
                        Files.deleteIfExists(temp);
                    }
                    if (!context.closing && !job.cancelled) {
                        level.getServer().execute(() -> finish(level, context, key, job, data, null));
                    }
                } catch (Exception exception) {
                    if (!context.closing && !job.cancelled) {
                        level.getServer().execute(() -> finish(level, context, key, job, null, exception));
                    }
                }
            });
        } catch (Exception exception) {
            finish(level, context, key, job, null, exception);
        }
    }

    private static void release(ServerLevel level, Job job) {
        if (job.ticket) {
            ChunkPos pos = new ChunkPos(job.request.x(), job.request.z());
            level.getChunkSource().removeRegionTicket(TICKET, pos, TICKET_DISTANCE, pos);
            job.ticket = false;
        }
    }

    /**
     * Ends a job on the server thread: frees its slot, ticket and pending entry, caches and sends
     * a successful result, then starts queued work; stale calls are ignored by current().
     */
    private static void finish(ServerLevel level, Context context, long key, Job job, byte[] data, Exception failure) {
        if (!current(level, context, key, job)) return;
        release(level, job);
        context.processing.remove(key);
        Set<Long> pending = context.playerPending.get(job.player);
        if (pending != null) pending.remove(key);
        context.captures.removeIf(candidate -> candidate.job == job);
        if (failure != null) {
            job.cancelled = true;
            job.task.cancel(true);
        }
        if (failure != null) LOG.warn("Exact terrain request failed at {},{}: {}",
                job.request.x(), job.request.z(), failure.toString());
        if (data != null) {
            context.put(key, data);
            // A saved result matches the chunk again, so the change counts for the key reset.
            context.revisions.remove(key);
            context.diskVersions.remove(key);
            if (++context.completed % 64 == 0) {
                LOG.info("DETAIL_SERVER cached={} generated={} memoryHits={} avgCaptureMs={} jobs={} queued={}",
                        context.cached.size(), context.generated, context.memoryHits,
                        context.generated == 0 ? 0.0 : context.captureNanos / 1_000_000.0 / context.generated,
                        context.processing.size(), context.queue.size());
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(job.player);
            // The reply is sent only if the player is still in this level with the same session;
            // the cache keeps the data either way.
            if (player != null && player.serverLevel() == level
                    && LodServer.sessionMatches(level, job.request.session())) {
                PacketDistributor.sendToPlayer(player, new VoxelNetwork.Reply(
                        job.request.session(), job.request.x(), job.request.z(), job.request.serial(), data));
            }
        }
        drain(level, context);
    }

    /**
     * Restarts each queued entry at most once per call, since request may put it back in the
     * queue; its pending mark is removed first so request does not treat it as a repeat.
     */
    private static void drain(ServerLevel level, Context context) {
        if (context.closing || !level.getServer().isRunning()) return;
        int remaining = context.queue.size();
        while (remaining-- > 0 && context.processing.size() < JOBS) {
            Waiting waiting = context.queue.remove();
            long key = ChunkPos.asLong(waiting.request.x(), waiting.request.z());
            Set<Long> pending = context.playerPending.get(waiting.player);
            if (pending != null) pending.remove(key);
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(waiting.player);
            if (player != null && player.serverLevel() == level) request(player, waiting.request);
        }
    }

    /**
     * Drops every queued, captured and running job of the player in all levels, then fills freed
     * slots; purge removes cancelled tasks still sitting in the pool queue.
     */
    public static void cancel(ServerPlayer player) {
        for (var entry : WORLDS.entrySet()) {
            Context context = entry.getValue();
            context.queue.removeIf(waiting -> waiting.player.equals(player.getUUID()));
            context.playerPending.remove(player.getUUID());
            context.captures.removeIf(capture -> capture.job.player.equals(player.getUUID()));
            var iterator = context.processing.values().iterator();
            while (iterator.hasNext()) {
                Job job = iterator.next();
                if (job.player.equals(player.getUUID())) {
                    job.cancelled = true;
                    release(entry.getKey(), job);
                    job.task.cancel(true);
                    iterator.remove();
                }
            }
            drain(entry.getKey(), context);
        }
        if (workers != null) workers.purge();
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) cancel(player);
    }

    /**
     * Creates the context at load when a cache directory exists, so saved chunks are watched for
     * changes before any request arrives.
     */
    @SubscribeEvent
    public static void loaded(LevelEvent.Load event) {
        if (!DistantLodSettings.legacyAvailable()) return;
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD
                && Files.isDirectory(level.getServer().getWorldPath(LevelResource.ROOT).resolve("geostep-lod-v5"))) {
            WORLDS.computeIfAbsent(level, Context::new);
        }
    }

    /**
     * A block edge change also affects a neighbour: a block within 2 of a chunk edge marks the
     * adjacent chunk too; at x = -1, cx = -1 and lx = 15, so chunks -1 and 0 are checked.
     */
    public static void changed(ServerLevel level, BlockPos pos) {
        Context context = WORLDS.get(level);
        if (context == null || context.closing || !level.getServer().isRunning()) return;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        int lx = pos.getX() & 15;
        int lz = pos.getZ() & 15;
        int minX = lx < 2 ? -1 : 0;
        int maxX = lx > 13 ? 1 : 0;
        int minZ = lz < 2 ? -1 : 0;
        int maxZ = lz > 13 ? 1 : 0;
        boolean main = level.getServer().isSameThread();
        for (int dz = minZ; dz <= maxZ; dz++) {
            for (int dx = minX; dx <= maxX; dx++) {
                long key = ChunkPos.asLong(cx + dx, cz + dz);
                if (context.watched.contains(key)) {
                    if (main) markChanged(level, context, key);
                    else context.incoming.add(key);
                }
            }
        }
    }

    /**
     * Invalidates a chunk: the first change raises its revision, drops its queued requests and
     * cache entry, and cancels its job; later changes only move the last tick.
     */
    private static void markChanged(ServerLevel level, Context context, long key) {
        Job job = context.processing.get(key);
        if (job != null && job.fresh && !job.captured) return;
        int tick = level.getServer().getTickCount();
        Dirty dirty = context.dirty.get(key);
        if (dirty != null) {
            dirty.last = tick;
            return;
        }
        context.dirty.put(key, new Dirty(tick));
        context.revisions.merge(key, 1L, Long::sum);
        context.queue.removeIf(waiting -> {
            if (ChunkPos.asLong(waiting.request.x(), waiting.request.z()) != key) return false;
            Set<Long> queued = context.playerPending.get(waiting.player);
            if (queued != null) queued.remove(key);
            return true;
        });
        byte[] removed = context.cached.remove(key);
        if (removed != null) context.bytes -= removed.length;
        if (job != null) {
            job.cancelled = true;
            release(level, job);
            job.task.cancel(true);
            context.processing.remove(key);
            context.captures.removeIf(capture -> capture.job == job);
            Set<Long> pending = context.playerPending.get(job.player);
            if (pending != null) pending.remove(key);
        }
    }

    /**
     * Applies at most 64 off-thread changes per call; the rest wait for later ticks.
     */
    private static void drainChanges(ServerLevel level, Context context) {
        var iterator = context.incoming.iterator();
        int count = 0;
        while (iterator.hasNext() && count++ < 64) {
            long key = iterator.next();
            iterator.remove();
            markChanged(level, context, key);
        }
    }

    /**
     * Removes the saved file under diskLock so it cannot race a worker's move into place.
     */
    private static void delete(Context context, long key) {
        synchronized (context.diskLock) {
            try {
                Files.deleteIfExists(context.directory.resolve(
                        ChunkPos.getX(key) + "_" + ChunkPos.getZ(key) + ".bin"));
                context.revisions.remove(key);
            } catch (IOException exception) {
                LOG.warn("Could not invalidate changed distant chunk {}", new ChunkPos(key), exception);
            }
        }
        context.diskVersions.remove(key);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        int now = event.getServer().getTickCount();
        for (var entry : WORLDS.entrySet()) {
            ServerLevel level = entry.getKey();
            Context context = entry.getValue();
            if (context.closing) continue;
            long start = System.nanoTime();
            // Copy loaded chunks on the server tick, at most two per tick and within a small time budget.
            for (int copied = 0; !context.captures.isEmpty() && copied < 2
                    && System.nanoTime() - start < 6_000_000L; copied++) {
                capture(level, context, context.captures.remove());
            }
            // Once a second, jobs running longer than 90 seconds are failed through finish, which
            // releases their tickets.
            if (now % 20 == 0) {
                for (Job job : new ArrayList<>(context.processing.values())) {
                    if (System.nanoTime() - job.started > 90_000_000_000L) {
                        finish(level, context, ChunkPos.asLong(job.request.x(), job.request.z()),
                                job, null, new TimeoutException("Distant generation timed out"));
                    }
                }
            }
            if (now % 5 != 0) continue;
            drainChanges(level, context);
            int flushed = 0;
            var iterator = context.dirty.entrySet().iterator();
            while (iterator.hasNext() && flushed < 16) {
                var change = iterator.next();
                // An entry flushes once edits have been quiet for 10 ticks or it is 40 ticks old;
                // changes at ticks 100 and 105 flush at tick 115. The order of insertion is kept,
                // so the oldest are checked first, at most 16 per pass.
                if (now - change.getValue().last < 10 && now - change.getValue().first < 40) continue;
                long key = change.getKey();
                delete(context, key);
                iterator.remove();
                LodServer.changed(level, ChunkPos.getX(key), ChunkPos.getZ(key));
                flushed++;
            }
            // Flushed keys no longer block requests, so queued entries may start now.
            if (flushed > 0) drain(level, context);
        }
    }

    /**
     * True once a player request has reached this level's context.
     */
    public static boolean hasGeneration(ServerLevel level) {
        Context context = WORLDS.get(level);
        return context != null && context.participating;
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        int cancelled = 0;
        for (var entry : WORLDS.entrySet()) {
            Context context = entry.getValue();
            context.closing = true;
            cancelled += context.processing.size() + context.queue.size();
            context.queue.clear();
            context.captures.clear();
            for (Job job : context.processing.values()) {
                job.cancelled = true;
                release(entry.getKey(), job);
                job.task.cancel(true);
            }
            context.processing.clear();
            context.playerPending.clear();
            // Saved files of chunks changed but not yet flushed are stale; delete them.
            for (long key : context.incoming) delete(context, key);
            context.incoming.clear();
            for (long key : context.dirty.keySet()) delete(context, key);
            context.dirty.clear();
        }
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
        LOG.info("DETAIL_SHUTDOWN ticketsReleased=true cancelledJobs={}", cancelled);
    }

    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        WORLDS.clear();
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }
}
