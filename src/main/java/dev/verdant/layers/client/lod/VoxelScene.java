/*
 * Streams coarse voxel snapshots of distant chunks from the server and turns them into batched GPU
 * geometry that is drawn beyond the normal render distance. On each client tick, tick() plans
 * which chunks to request, bake or rebake, using camera position, heading, frame time and memory
 * budgets. accept() stores replies, and a two-thread pool bakes snapshots into CPU meshes that
 * land in a concurrent ready queue. upload() runs on the render thread: it installs those meshes
 * and rebuilds 4x4-chunk region buffers, which render() and draw() then submit. An epoch counter
 * and per-chunk version numbers, shared with the workers, make late results from reset or
 * invalidated work drop out, and alternate detail levels are cached so rebakes can often be
 * skipped.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.verdant.layers.lod.DistantLodSettings;
import dev.verdant.layers.lod.VoxelChunk;
import dev.verdant.layers.lod.VoxelNetwork;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.LoggerFactory;

/**
 * Everything here except the worker-side bake code is touched from the client and render threads
 * only; close() releases every region buffer and invalidates all pending work.
 */
final class VoxelScene implements AutoCloseable {
    /**
     * Filled by the registerShader callbacks; draw() returns early without drawing when the
     * program it picks is still null.
     */
    static ShaderInstance plain, plainFaces;

    /**
     * Both programs use the BLOCK vertex format, and each callback stores its program in a static
     * field once the game has loaded it.
     */
    public static void registerShader(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation
                                .fromNamespaceAndPath("verdantlayers", "distant_blocks"),
                        DefaultVertexFormat.BLOCK),
                shader -> plain = shader);
        event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation
                                .fromNamespaceAndPath("verdantlayers", "distant_faces"),
                        DefaultVertexFormat.BLOCK),
                shader -> plainFaces = shader);
    }

    /**
     * Snapshot bytes per chunk key, in access order (third constructor argument true), so
     * iteration starts at the least recently used snapshot; accept() evicts from that end.
     */
    private final LinkedHashMap<Long, byte[]> source = new LinkedHashMap<>(1024, .75f, true);
    /**
     * The mesh currently shown for each chunk key, also in access order; its byte sizes are summed
     * in gpuBytes.
     */
    private final LinkedHashMap<Long, CpuMesh> meshes = new LinkedHashMap<>(1024, .75f, true);

    /**
     * Serial of the outstanding request and the nanoTime it was sent; replies with another serial
     * are ignored, and entries older than ten seconds are dropped by tick().
     */
    private record Requesting(long serial, long started) {
    }

    private final Map<Long, Requesting> requested = new HashMap<>();
    /**
     * First nanoTime at which a chunk was seen ready natively, used for the 250 ms settling delay
     * in refreshCoverage().
     */
    private final Map<Long, Long> nativeSeen = new HashMap<>();
    /**
     * Bumped by invalidate(); workers read it, so it is concurrent, and any bake or result
     * captured with an older value is dropped.
     */
    private final ConcurrentHashMap<Long, Long> versions = new ConcurrentHashMap<>();
    private long serial;
    /**
     * Chunks with a bake running or a baked result not yet consumed by upload(); workers remove
     * entries on failure, hence the concurrent set.
     */
    private final Set<Long> baking = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<Ready> ready = new ConcurrentLinkedQueue<>();
    /**
     * Two fixed threads with a bounded queue of 12; once the queue is full, execute() throws
     * RejectedExecutionException, which schedule() catches. Threads are daemons at reduced
     * priority so they do not hold the JVM open or compete with rendering.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 2, 15,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(12), r -> {
        Thread t = new Thread(r, "Geostep LOD mesh");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Epoch and version are the values captured when the bake was scheduled; upload() compares
     * them with the current ones before installing the mesh.
     */
    private record Ready(int epoch, long key, long version, CpuMesh mesh, long nanos) {
    }

    /**
     * Plain vertex bytes for one surface plus an optional compact face mesh; either part may be
     * empty.
     */
    private record CpuLayer(byte[] bytes, VertexFormat format, int vertices, LodFaceMesh faces) {
    }

    /**
     * step is the sampling step the mesh was built at, with 16 treated as the base level; stitched
     * is true when all four neighbor halos were present; bytes is plain plus compact size and is
     * what gpuBytes counts.
     */
    private record CpuMesh(
            int x, int z, int minY, int height, int step, int treeStep, boolean stitched,
            Map<LodMaterial.Surface, CpuLayer> layers, long bytes, int quads
    ) {
    }

    private record Variant(long key, int step, int treeStep) {
    }

    /**
     * Access-ordered cache of meshes at detail levels other than the one shown, so switching back
     * costs no rebake.
     */
    private final LinkedHashMap<Variant, CpuMesh> variants = new LinkedHashMap<>(128, .75f, true);
    /**
     * Budgets scale with the maximum heap; meshBudget bounds gpuBytes, snapshotBudget bounds
     * sourceBytes and variantBudget bounds variantBytes.
     */
    private long meshBudget = LodMemoryBudget.meshes(Runtime.getRuntime().maxMemory());
    private final long snapshotBudget = LodMemoryBudget
            .snapshots(Runtime.getRuntime().maxMemory());
    private final long variantBudget = LodMemoryBudget
            .variants(Runtime.getRuntime().maxMemory());
    /**
     * Chunks the refinement pass skips until the next replan, because moving them to a finer level
     * would break detailBudget() or they were just coarsened.
     */
    private final Set<Long> detailLimited = new HashSet<>();
    private long baseBytes, baseMeshes, detailDeferrals;
    private long variantBytes, lastFrame, variantHits;
    /**
     * Exponential moving average of frame time in milliseconds, fed from render(); it starts at
     * 16.
     */
    private double frameMs = 16;
    /**
     * pressure runs from 0 to 2 and is passed to LodDetail.step; slowTicks and fastTicks count
     * consecutive ticks on either side of the thresholds in tick().
     */
    private int pressure, slowTicks, fastTicks;
    private int plannedPixels;
    private double plannedFov;

    /**
     * Puts a mesh into the variant cache and adjusts variantBytes by the size difference against
     * any replaced entry. For example, replacing a 40,000-byte entry with a 50,000-byte one adds
     * 10,000.
     */
    private void remember(long key, CpuMesh mesh) {
        Variant v = new Variant(key, mesh.step, mesh.treeStep);
        CpuMesh previous = variants.put(v, mesh);
        variantBytes += mesh.bytes - (previous == null ? 0 : previous.bytes);
        // Evict least recently used variants until back within budget
        while (variantBytes > variantBudget || variants.size() > 256) {
            java.util.Iterator<Map.Entry<Variant, CpuMesh>> it = variants.entrySet().iterator();
            Map.Entry<Variant, CpuMesh> old = it.next();
            variantBytes -= old.getValue().bytes;
            it.remove();
        }
    }

    /**
     * Linear scan that drops every cached variant of one chunk and subtracts their bytes; used
     * when a chunk leaves range or is invalidated.
     */
    private void forget(long key) {
        java.util.Iterator<Map.Entry<Variant, CpuMesh>> it = variants.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Variant, CpuMesh> e = it.next();
            if (e.getKey().key == key) {
                variantBytes -= e.getValue().bytes;
                it.remove();
            }
        }
    }

    private record Decoded(byte[] bytes, VoxelChunk chunk) {
    }

    /**
     * Per-worker-thread cache of decoded neighbor snapshots, at most 12, so adjacent bakes on the
     * same thread can reuse a decode.
     */
    private static final ThreadLocal<LinkedHashMap<Long, Decoded>> HALOS = ThreadLocal
            .withInitial(() -> new LinkedHashMap<>(16, .75f, true));

    /**
     * Looks the snapshot up by array identity, not by key, so a newer byte array for the same
     * chunk misses and is decoded again; putting it under the chunk key then replaces the older
     * entry.
     */
    private static VoxelChunk halo(byte[] bytes) throws IOException {
        LinkedHashMap<Long, Decoded> cache = HALOS.get();
        for (Decoded entry : cache.values()) {
            if (entry.bytes == bytes) {
                return entry.chunk;
            }
        }
        VoxelChunk chunk = VoxelChunk.decode(bytes);
        cache.put(ChunkPos.asLong(chunk.x(), chunk.z()), new Decoded(bytes, chunk));
        // The map is in access order, so the first key is the least recently used one.
        while (cache.size() > 12) {
            cache.remove(cache.keySet().iterator().next());
        }
        return chunk;
    }

    /**
     * x and z are the chunk coordinates of the region's corner (region index times 4); columns
     * lists the chunks whose meshes went into these buffers.
     */
    private record Uploaded(
            int x, int z, int minY, int height, Map<LodMaterial.Surface, VertexBuffer> layers,
            Map<LodMaterial.Surface, LodFaceBuffer> faces, long bytes, Set<Long> columns
    ) implements AutoCloseable {
        @Override
        public void close() {
            // Closes plain and compact buffers alike; uploadRegion() calls this on the entry it
            // replaces.
            layers.values().forEach(VertexBuffer::close);
            faces.values().forEach(LodFaceBuffer::close);
        }
    }

    private final Map<Long, Uploaded> regions = new HashMap<>();
    /**
     * Insertion-ordered so upload() rebuilds regions in the order they were dirtied, and a region
     * dirtied twice is rebuilt once.
     */
    private final Set<Long> dirtyRegions = new LinkedHashSet<>();
    /**
     * Chunks that native rendering has shown for a while; uploadRegion() leaves them out so both
     * do not draw the same ground.
     */
    private final Set<Long> nativeCovered = new HashSet<>();
    /**
     * Detailed meshes baked without all four halos, queued for a rebake once every neighbor
     * snapshot is present so their edges can be stitched.
     */
    private final Set<Long> neighborRefresh = new LinkedHashSet<>();
    /**
     * Invalidated chunks whose current mesh is out of date; the old mesh keeps drawing while
     * planning treats the chunk as missing.
     */
    private final Set<Long> stale = new HashSet<>();
    /**
     * Set by workers when a bake fails or is rejected; tick() answers by restarting the coverage
     * scan.
     */
    private volatile boolean retryPlan;
    /**
     * Bumped by resetMeshes(); every queued job and result carries the value it was created under.
     */
    private volatile int epoch;
    private int tick;
    private long sourceBytes, gpuBytes, received, frames, draws, meshNanos, shadowDraws, drawNanos;
    private long requestsSent, duplicateRequests, drawBatch;
    private long compactDraws, compatibleDraws;
    private boolean compact;

    // Regions batch 4x4 chunks into one set of GPU buffers
    private static long region(int x, int z) {
        // floorDiv keeps negative chunks in the right region: chunk -1 maps to region -1, where
        // plain division would give 0 and merge it with chunks 0 to 3.
        return ChunkPos.asLong(Math.floorDiv(x, 4), Math.floorDiv(z, 4));
    }

    private void dirty(int x, int z) {
        dirtyRegions.add(region(x, z));
    }

    /**
     * Native render distance in chunks, refreshed every tick; it feeds the detail and tree-step
     * rules.
     */
    private int nativeRadius = 2;
    private boolean startupAnchored;
    private int startupX, startupZ;
    private double cameraX, cameraZ, lookX, lookZ;

    /**
     * score orders refinements and coverageScore orders the first coverage pass; step and treeStep
     * are the detail levels wanted at planning time.
     */
    private record Target(
            long key, double score, double coverageScore, int step, int treeStep
    ) {
    }

    /**
     * NaN makes the replan test in tick() always fire, which is how pressure, anchor and reset
     * changes force a new plan.
     */
    private double plannedX = Double.NaN, plannedZ;
    private int plannedHeading, plannedRadius, planCursor, detailCursor;
    private List<Target> wanted = List.of();
    private List<Target> refinements = List.of();
    private volatile String failure;
    /**
     * Keys of shader programs already logged, so each distinct program is reported once.
     */
    private final Set<String> programs = new HashSet<>();

    /**
     * Handles a snapshot reply on the client thread: it stores the bytes, trims the snapshot
     * store, schedules a bake when needed and queues edge rebakes for neighbors that can now be
     * stitched.
     */
    void accept(VoxelNetwork.Reply packet) {
        long key = ChunkPos.asLong(packet.x(), packet.z());
        Requesting waiting = requested.get(key);
        // A missing or mismatched serial means the request timed out, was invalidated or was
        // superseded, so the late reply is dropped.
        if (waiting == null || waiting.serial != packet.serial()) {
            return;
        }
        requested.remove(key);
        byte[] old = source.put(key, packet.data());
        sourceBytes += packet.data().length - (old == null ? 0 : old.length);
        ++received;
        // Once over budget, eviction runs down to 80% so it does not repeat on every reply. It
        // skips chunks with a bake in flight, and the entry just stored is at the tail, so it goes
        // last.
        if (sourceBytes > snapshotBudget) {
            java.util.Iterator<Map.Entry<Long, byte[]>> it = source.entrySet().iterator();
            while (sourceBytes > snapshotBudget * .8 && it.hasNext()) {
                Map.Entry<Long, byte[]> entry = it.next();
                if (!baking.contains(entry.getKey())) {
                    sourceBytes -= entry.getValue().length;
                    it.remove();
                }
            }
        }
        if (retained(packet.x(), packet.z())) {
            CpuMesh previous = meshes.get(key);
            // A current mesh already exists, so only the refinement scan restarts; the new
            // snapshot may now allow a finer rebake. A missing or stale mesh is baked at its old
            // step, or at 16 when there is none.
            if (previous != null && !stale.contains(key)) {
                detailCursor = 0;
            } else {
                schedule(key, previous == null ? 16 : previous.step);
            }
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            long adjacent = ChunkPos.asLong(packet.x() + dir.getStepX(),
                    packet.z() + dir.getStepZ());
            CpuMesh mesh = meshes.get(adjacent);
            // Only detailed, unstitched meshes that are still drawn here and now have all four
            // neighbor snapshots are worth rebaking for seams.
            if (mesh != null && mesh.step <= 2 && !nativeCovered.contains(adjacent)
                    && !mesh.stitched && hasNeighbors(adjacent)) {
                neighborRefresh.add(adjacent);
            }
        }
    }

    /**
     * True only when snapshots for all four horizontal neighbors are held; stitching in schedule()
     * needs every one of them.
     */
    private boolean hasNeighbors(long key) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (!source.containsKey(ChunkPos.asLong(ChunkPos.getX(key) + dir.getStepX(),
                    ChunkPos.getZ(key) + dir.getStepZ()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs every fifth tick. It scans the square of chunks within native render distance around
     * the player and marks those that native rendering has finished.
     */
    private void refreshCoverage() {
        Minecraft mc = Minecraft.getInstance();
        long now = System.nanoTime();
        HashSet<Long> next = new HashSet<>();
        int radius = mc.options.getEffectiveRenderDistance(), cx = mc.player.getBlockX() >> 4, cz =
                mc.player.getBlockZ() >> 4;
        for (int z = cz - radius; z <= cz + radius; ++z) {
            for (int x = cx - radius; x <= cx + radius; ++x) {
                if (!NativeCoverage.ready(x, z)) {
                    continue;
                }
                long key = ChunkPos.asLong(x, z);
                next.add(key);
                // A native chunk only counts as covering once it has been ready for 250 ms
                if (now - nativeSeen.computeIfAbsent(key, ignored -> now) > 250_000_000L
                        && nativeCovered.add(key)) {
                    dirty(x, z);
                }
            }
        }
        nativeSeen.keySet().retainAll(next);
        java.util.Iterator<Long> it = nativeCovered.iterator();
        while (it.hasNext()) {
            long key = it.next();
            // A chunk native rendering no longer shows needs its distant mesh back, so its region
            // is rebuilt and the coverage scan restarts.
            if (!next.contains(key)) {
                it.remove();
                dirty(ChunkPos.getX(key), ChunkPos.getZ(key));
                planCursor = 0;
            }
        }
    }

    private int step(int x, int z) {
        Minecraft mc = Minecraft.getInstance();
        return LodDetail.step(cameraX, cameraZ, x, z, nativeRadius, mc.getWindow().getHeight(),
                mc.options.fov().get(), pressure);
    }

    /**
     * Tree sampling is never finer than the terrain step and never coarser than 8. For example, a
     * terrain step of 1 with a tree step of 4 gives 4, and a terrain step of 16 gives 8, which
     * matches the Variant(key, 16, 8) lookup in tick().
     */
    private int treeStep(int x, int z) {
        return Math.min(8, Math.max(step(x, z),
                DistantLodSettings.treeStep(cameraX, cameraZ, x, z, nativeRadius)));
    }

    private double priority(long key) {
        return LodStartupPlan.priority(key, cameraX, cameraZ, lookX, lookZ, nativeRadius, startupX, startupZ);
    }

    /**
     * Measures from the chunk center in blocks; with a radius of 512, chunks up to 640 blocks away
     * stay resident, which is wider than the planning circle, so small camera moves do not drop
     * meshes.
     */
    private boolean retained(int x, int z) {
        return Math.hypot(x * 16d + 8 - cameraX, z * 16d + 8 - cameraZ) <= DistantLodSettings.radius() + 128;
    }

    /**
     * Caps finer meshes while base meshes are still missing. It reserves room for each missing one
     * at the mean base size (at least 4096, or 8192 before any exist) plus 10% headroom, and never
     * goes below a third of the budget. For example, with a 300 MB budget, 1000 missing and a mean
     * of 10 KB: 300M - 10M - 30M = 260M.
     */
    private long detailBudget() {
        long mean = Math.max(4096, baseMeshes == 0 ? 8192 : baseBytes / baseMeshes);
        long missing = Math.max(0, wanted.size() - meshes.size());
        return Math.max(meshBudget / 3, meshBudget - missing * mean - meshBudget / 10);
    }

    /**
     * Runs every 20 ticks. It drops meshes beyond the retained radius together with their cached
     * variants and flags, and marks their regions for a rebuild.
     */
    private void prune() {
        java.util.Iterator<Map.Entry<Long, CpuMesh>> it = meshes.entrySet().iterator();
        boolean removed = false;
        while (it.hasNext()) {
            Map.Entry<Long, CpuMesh> e = it.next();
            CpuMesh m = e.getValue();
            if (retained(m.x, m.z)) {
                continue;
            }
            gpuBytes -= m.bytes;
            it.remove();
            forget(e.getKey());
            stale.remove(e.getKey());
            detailLimited.remove(e.getKey());
            dirty(m.x, m.z);
            removed = true;
        }
        // Freed memory may let earlier budget-limited refinements fit, so every limit is lifted
        // and the refinement scan restarts.
        if (removed) {
            detailLimited.clear();
            detailCursor = 0;
        }
    }

    /**
     * Per-tick planner on the client thread. session is passed through unchanged in every request.
     * Work is bounded by per-tick counts, queue depths and a 1.5 to 2 ms time slice.
     */
    void tick(long session) {
        compact = LodFaceProgram.supported();
        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 position = camera.getPosition();
        cameraX = position.x;
        cameraZ = position.z;
        Vector3f look = camera.getLookVector();
        // Only the horizontal look direction matters; the .001 floor avoids dividing by zero when
        // looking straight up or down.
        double lookLength = Math.max(.001, Math.hypot(look.x, look.z));
        lookX = look.x / lookLength;
        lookZ = look.z / lookLength;
        ++tick;
        nativeRadius = mc.options.getEffectiveRenderDistance();
        if (retryPlan) {
            planCursor = 0;
            retryPlan = false;
        }
        if (tick % 5 == 1) {
            refreshCoverage();
        }
        int cx = (int) Math.floor(cameraX / 16), cz = (int) Math.floor(cameraZ / 16),
                radius = DistantLodSettings.radius() / 16;
        long residentCap = meshBudget;
        // Hysteresis: a tick counts as slow above 25 ms or 85% of the budget, and as fast below 14
        // ms and 60%. Sixty slow ticks in a row raise pressure, up to 2; two hundred fast ones
        // lower it. Each change forces a replan because step() depends on pressure.
        if (frameMs > 25 || gpuBytes > residentCap * .85) {
            ++slowTicks;
            fastTicks = 0;
        } else if (frameMs < 14 && gpuBytes < residentCap * .6) {
            ++fastTicks;
            slowTicks = 0;
        } else {
            fastTicks = slowTicks = 0;
        }
        if (slowTicks >= 60 && pressure < 2) {
            ++pressure;
            slowTicks = 0;
            plannedX = Double.NaN;
        }
        if (fastTicks >= 200 && pressure > 0) {
            --pressure;
            fastTicks = 0;
            plannedX = Double.NaN;
        }
        // The startup anchor follows the player only after the camera chunk is more than 8 chunks
        // away from it on either axis.
        if (!startupAnchored || Math.abs(cx - startupX) > 8 || Math.abs(cz - startupZ) > 8) {
            startupX = mc.player.getBlockX() >> 4;
            startupZ = mc.player.getBlockZ() >> 4;
            startupAnchored = true;
            plannedX = Double.NaN;
        }
        // Splits the heading into sixteen 22.5-degree sectors: looking toward +x gives 0, and
        // toward +z gives atan2 = pi/2, times 8/pi, which is 4.
        int heading = (int) Math.floor(Math.atan2(lookZ, lookX) * 8 / Math.PI);
        // Replans when there is no plan, the camera has moved 4 or more blocks, the heading
        // sector, radius, window height or field of view has changed, or plannedX was reset to
        // NaN.
        if (wanted.isEmpty() || !Double.isFinite(plannedX)
                || Math.hypot(cameraX - plannedX, cameraZ - plannedZ) >= 4 || heading != plannedHeading
                || radius != plannedRadius || plannedPixels != mc.getWindow().getHeight()
                || plannedFov != mc.options.fov().get()) {
            ArrayList<Target> targets = new ArrayList<>();
            for (int z = cz - radius; z <= cz + radius; ++z) {
                for (int x = cx - radius; x <= cx + radius; ++x) {
                    // Keeps chunks whose centers lie inside the circle of radius chunks around the
                    // camera, measured in chunk units.
                    if (Math.hypot(x + .5 - cameraX / 16, z + .5 - cameraZ / 16) <= radius) {
                        long key = ChunkPos.asLong(x, z);
                        targets.add(new Target(key, priority(key),
                                LodStartupPlan.coveragePriority(key, cameraX, cameraZ, startupX, startupZ),
                                step(x, z), treeStep(x, z)));
                    }
                }
            }
            // The refinement order is frozen in an immutable copy before the same list is
            // re-sorted by coverage score to become wanted.
            targets.sort(Comparator.comparingDouble(Target::score));
            refinements = List.copyOf(targets);
            targets.sort(Comparator.comparingDouble(Target::coverageScore));
            wanted = targets;
            detailCursor = planCursor = 0;
            detailLimited.clear();
            plannedX = cameraX;
            plannedZ = cameraZ;
            plannedHeading = heading;
            plannedRadius = radius;
            plannedPixels = mc.getWindow().getHeight();
            plannedFov = mc.options.fov().get();
        }
        if (tick % 20 == 1) {
            prune();
        }
        long now = System.nanoTime();
        // removeIf on the values view deletes the map entries; requests that waited more than ten
        // seconds are forgotten and the scan restarts so those chunks are asked for again.
        if (requested.values().removeIf(since -> now - since.started > 10_000_000_000L)) {
            planCursor = 0;
        }
        int sent = 0, scheduled = 0, requestLimit = 8, sendLimit = 8, scanned = 0;
        long planningStart = System.nanoTime();
        // Near the memory budget, coarsen the largest refined mesh that is not close to the camera
        if (gpuBytes > meshBudget * .9 && ready.size() < 4 && workers.getQueue().size() < 2) {
            Map.Entry<Long, CpuMesh> candidate = meshes.entrySet().stream()
                    .filter(e -> e.getValue().step < 16 && !baking.contains(e.getKey())
                            && !requested.containsKey(e.getKey()) && !stale.contains(e.getKey())
                            && !detailLimited.contains(e.getKey())
                            && Math.hypot(e.getValue().x * 16d + 8 - cameraX,
                            e.getValue().z * 16d + 8 - cameraZ) > 48)
                    .max(Comparator.comparingLong(e -> e.getValue().bytes)).orElse(null);
            if (candidate != null) {
                long key = candidate.getKey();
                // A cached base variant or a held snapshot lets schedule() coarsen right away;
                // otherwise a fresh snapshot is requested and the coarsening waits for a later
                // tick.
                if (variants.containsKey(new Variant(key, 16, 8)) || source.containsKey(key)) {
                    if (schedule(key, 16)) {
                        detailLimited.add(key);
                        ++scheduled;
                    }
                } else if (requested.size() < requestLimit) {
                    long nextSerial = ++serial;
                    requested.put(key, new Requesting(nextSerial, now));
                    ++requestsSent;
                    ++sent;
                    PacketDistributor.sendToServer(new VoxelNetwork.Request(session,
                            ChunkPos.getX(key), ChunkPos.getZ(key), nextSerial));
                }
            }
        }
        // Coverage pass in coverageScore order: each chunk with no current mesh gets baked when
        // its snapshot is held, or requested from the server otherwise. Each break leaves
        // planCursor where it is, so the same target is retried next tick.
        while (planCursor < wanted.size() && scanned++ < 2048
                && System.nanoTime() - planningStart < 1_500_000) {
            Target target = wanted.get(planCursor);
            long key = target.key;
            int x = ChunkPos.getX(key), z = ChunkPos.getZ(key);
            CpuMesh mesh = meshes.get(key);
            // A current mesh, a running bake or an outstanding request means nothing more is
            // needed for this chunk yet.
            if ((mesh != null && !stale.contains(key)) || baking.contains(key)
                    || requested.containsKey(key)) {
                ++planCursor;
            } else if (source.containsKey(key)) {
                // At most three bakes per tick, and none while eight results wait or six jobs are
                // queued. A stale mesh is rebaked at its current step.
                if (scheduled >= 3 || ready.size() >= 8 || workers.getQueue().size() >= 6) {
                    break;
                }
                schedule(key, mesh == null ? 16 : mesh.step);
                ++scheduled;
                ++planCursor;
            } else if (baking.size() + requested.size() >= 16 || requested.size() >= requestLimit
                    || sent >= sendLimit) {
                break;
            } else {
                long nextSerial = ++serial;
                if (requested.put(key, new Requesting(nextSerial, now)) != null) {
                    ++duplicateRequests;
                }
                ++requestsSent;
                PacketDistributor.sendToServer(new VoxelNetwork.Request(session, x, z, nextSerial));
                ++sent;
                ++planCursor;
            }
        }
        int refined = 0;
        // Refinement gets four jobs per tick only once coverage is complete and compact faces are
        // supported; otherwise it gets one. It shares the scanned counter, so both passes together
        // look at no more than 4096 targets.
        int refineLimit = compact && planCursor >= wanted.size() ? 4 : 1;
        while (detailCursor < refinements.size() && refined < refineLimit && scheduled < 4 && scanned++ < 4096
                && System.nanoTime() - planningStart < 2_000_000 && ready.size() < 8
                && workers.getQueue().size() < 6) {
            Target target = refinements.get(detailCursor++);
            long key = target.key;
            CpuMesh mesh = meshes.get(key);
            // Skips chunks that are missing, busy, limited, drawn natively or already at the
            // wanted levels. It also skips moves to a finer step while gpuBytes is at or over
            // detailBudget(); coarsening is always allowed.
            if (mesh == null || stale.contains(key) || nativeCovered.contains(key)
                    || baking.contains(key) || requested.containsKey(key) || detailLimited.contains(key)
                    || (mesh.step == target.step && mesh.treeStep == target.treeStep)
                    || (target.step < mesh.step && gpuBytes >= detailBudget())) {
                continue;
            }
            if (source.containsKey(key)) {
                if (schedule(key, target.step)) {
                    ++scheduled;
                    ++refined;
                }
            } else {
                // Refinement requests stop at four outstanding. The cursor steps back so this
                // target is examined again next tick.
                if (requested.size() >= 4 || sent >= sendLimit
                        || baking.size() + requested.size() >= 16) {
                    --detailCursor;
                    break;
                }
                long nextSerial = ++serial;
                requested.put(key, new Requesting(nextSerial, now));
                ++requestsSent;
                ++sent;
                PacketDistributor.sendToServer(new VoxelNetwork.Request(session,
                        ChunkPos.getX(key), ChunkPos.getZ(key), nextSerial));
                ++refined;
            }
        }
        // Seam rebakes get the smallest share of the pipeline. Entries that no longer qualify are
        // dropped, while busy or rejected ones stay queued for a later tick.
        java.util.Iterator<Long> updates = neighborRefresh.iterator();
        while (updates.hasNext() && scheduled < 4 && ready.size() < 4
                && workers.getQueue().size() < 2) {
            long key = updates.next();
            CpuMesh mesh = meshes.get(key);
            if (nativeCovered.contains(key) || !source.containsKey(key) || mesh == null || mesh.step > 2
                    || mesh.stitched) {
                updates.remove();
                continue;
            }
            if (baking.contains(key) || !schedule(key, mesh.step)) {
                continue;
            }
            updates.remove();
            ++scheduled;
        }
    }

    /**
     * Returns true when a mesh was swapped in from the variant cache or a bake was submitted.
     * desiredTrees uses the same clamp as treeStep(), so cache keys line up with what remember()
     * stored.
     */
    private boolean schedule(long key, int step) {
        int desiredTrees = Math.min(8, Math.max(step, treeStep(ChunkPos.getX(key), ChunkPos.getZ(key))));
        // Stale chunks bypass the cache so a bake from the new snapshot replaces the outdated
        // mesh.
        if (!stale.contains(key)) {
            CpuMesh cached = variants.remove(new Variant(key, step, desiredTrees));
            if (cached != null) {
                variantBytes -= cached.bytes;
                CpuMesh old = meshes.get(key);
                // The swap is refused, and the variant put back, only when it grows memory and the
                // result would pass detailBudget().
                if (old != null && cached.bytes > old.bytes
                        && gpuBytes - old.bytes + cached.bytes > detailBudget()) {
                    remember(key, cached);
                    detailLimited.add(key);
                    ++detailDeferrals;
                    return false;
                }
                ++variantHits;
                meshes.put(key, cached);
                if (old != null) {
                    gpuBytes -= old.bytes;
                    // The outgoing mesh is kept as a variant only when it differs in level from
                    // the incoming one.
                    if (old.step != cached.step || old.treeStep != cached.treeStep) {
                        remember(key, old);
                    }
                }
                gpuBytes += cached.bytes;
                dirty(cached.x, cached.z);
                if (!cached.stitched && step <= 2 && hasNeighbors(key)) {
                    neighborRefresh.add(key);
                }
                return true;
            }
        }
        byte[] data = source.get(key);
        // A missing snapshot means the caller must request it first. If add() fails, a bake for
        // this chunk is already in flight, so none is duplicated.
        if (data == null || !baking.add(key)) {
            return false;
        }
        // Epoch, version and all settings are captured on the calling thread so the job runs
        // against one consistent view and can tell later whether it is outdated.
        long version = versions.getOrDefault(key, 0L);
        int token = epoch, treeStep = desiredTrees;
        boolean trees = DistantLodSettings.trees(), detailed = step <= 2, atlas = shaderPass(),
                surfaceOnly = DistantLodSettings.mode() == DistantLodSettings.Mode.SURFACE,
                packed = compact;
        byte[][] neighbors = new byte[4][];
        boolean allNeighbors = true;
        // Only detailed meshes (step 2 or finer) read neighbor borders. Snapshots are gathered in
        // HORIZONTAL order, which is the same order the worker walks when stitching.
        if (detailed) {
            int i = 0;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                neighbors[i] = source.get(ChunkPos.asLong(ChunkPos.getX(key) + dir.getStepX(),
                        ChunkPos.getZ(key) + dir.getStepZ()));
                allNeighbors &= neighbors[i++] != null;
            }
        }
        // Coarse meshes, or detailed ones missing any neighbor, close their edges themselves; the
        // result is flagged stitched only when every halo was supplied.
        boolean closeEdges = !detailed || !allNeighbors;
        try {
            workers.execute(() -> {
                boolean delivered = false;
                long started = System.nanoTime();
                try {
                    VoxelChunk chunk = VoxelChunk.decode(data);
                    // Guards against a snapshot filed under the wrong chunk key.
                    if (ChunkPos.asLong(chunk.x(), chunk.z()) != key) {
                        throw new IOException("Snapshot coordinates do not match request");
                    }
                    if (detailed) {
                        int slot = 0;
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            byte[] border = neighbors[slot++];
                            if (border != null) {
                                stitchHalo(chunk, halo(border), side);
                            }
                        }
                    }
                    try (VoxelMesh.Built built = VoxelMesh.build(chunk, step, trees, treeStep, closeEdges, atlas,
                            surfaceOnly, step >= 4, packed)) {
                        CpuMesh mesh = packMesh(built, treeStep, !closeEdges);
                        // Checking and adding under the same lock that resetMeshes() holds means a
                        // result cannot slip into the queue after a reset has cleared it.
                        synchronized (ready) {
                            if (token == epoch
                                    && versions.getOrDefault(key, 0L) == version) {
                                ready.add(new Ready(token, key, version, mesh,
                                        System.nanoTime() - started));
                                delivered = true;
                            }
                        }
                    }
                } catch (CancellationException ignored) {
                } catch (Throwable error) {
                    // Failures from jobs started before a reset are ignored without being logged.
                    if (token != epoch) {
                        return;
                    }
                    failure = error.toString();
                    LoggerFactory.getLogger("GeostepDetail").error("Could not bake distant chunk {}",
                            new ChunkPos(key), error);
                } finally {
                    // An undelivered but still-current job releases the chunk and asks for a
                    // replan so it is tried again. A delivered one stays in baking until upload()
                    // consumes it.
                    if (!delivered && token == epoch && versions.getOrDefault(key, 0L) == version) {
                        baking.remove(key);
                        retryPlan = true;
                    }
                }
            });
            return true;
        } catch (RejectedExecutionException busy) {
            baking.remove(key);
            retryPlan = true;
            return false;
        }
    }

    // Copies the two border columns of an adjacent snapshot into this chunk's halo
    static void stitchHalo(VoxelChunk chunk, VoxelChunk neighbor, Direction side) {
        // Both snapshots must span the same heights and be direct neighbors on the given side.
        if (chunk.minY() != neighbor.minY() || chunk.height() != neighbor.height()
                || neighbor.x() != chunk.x() + side.getStepX()
                || neighbor.z() != chunk.z() + side.getStepZ()) {
            throw new IllegalArgumentException("Invalid adjacent terrain snapshot");
        }
        for (int along = 0; along < 16; ++along) {
            for (int depth = 0; depth < 2; ++depth) {
                // Halo columns sit just outside 0 to 15, and nx and nz map them back into the
                // neighbor. For EAST, x = 16 reads neighbor x = 0 and x = 17 reads x = 1; for
                // WEST, x = -1 reads 15 and x = -2 reads 14.
                int x = side.getAxis() == Direction.Axis.X
                        ? (side == Direction.WEST ? -1 - depth : 16 + depth) : along,
                        z = side.getAxis() == Direction.Axis.Z
                                ? (side == Direction.NORTH ? -1 - depth : 16 + depth) : along,
                        nx = x - side.getStepX() * 16, nz = z - side.getStepZ() * 16;
                for (int y = chunk.minY(); y < chunk.minY() + chunk.height(); ++y) {
                    int destination = chunk.index(x, y, z), from = neighbor.index(nx, y, nz);
                    chunk.states()[destination] = neighbor.states()[from];
                    chunk.light()[destination] = neighbor.light()[from];
                }
            }
        }
    }

    /**
     * Records the first vertex format seen for a surface; any later mismatch aborts the job with a
     * CancellationException, which the worker drops quietly.
     */
    private static void checkFormat(
            Map<LodMaterial.Surface, VertexFormat> formats,
            LodMaterial.Surface surface,
            VertexFormat format) {
        VertexFormat previous = formats.putIfAbsent(surface, format);
        if (previous != null && !previous.equals(format)) {
            throw new CancellationException("Shader vertex layout changed during this mesh job");
        }
    }

    /**
     * Turns a built mesh into owned byte arrays per surface. For each layer, the first
     * faces.size() quads become compact packets and the rest stay plain vertices; totals are
     * summed for memory accounting.
     */
    private static CpuMesh packMesh(VoxelMesh.Built built, int treeStep, boolean stitched) {
        LinkedHashMap<LodMaterial.Surface, ByteArrayOutputStream> models = new LinkedHashMap<>();
        LinkedHashMap<LodMaterial.Surface, List<LodFaceMesh.Packet>> records = new LinkedHashMap<>();
        HashMap<LodMaterial.Surface, VertexFormat> formats = new HashMap<>();
        for (Map.Entry<LodMaterial.Surface, MeshData> original : built.layers().entrySet()) {
            MeshData data = original.getValue();
            VertexFormat format = data.drawState().format();
            // duplicate() gives an independent position, so repositioning below leaves the
            // MeshData buffer untouched.
            ByteBuffer raw = data.vertexBuffer().duplicate();
            List<LodFaceMesh.Face> faces = built.faces().getOrDefault(original.getKey(), List.of());
            int stride = format.getVertexSize();
            // The first quads of each layer are compact faces; the rest stay plain vertices
            if (!faces.isEmpty()) {
                // Compact packets are grouped by render type and atlas, with no material, so they
                // share a surface across materials.
                LodMaterial.Surface group = new LodMaterial.Surface(
                        original.getKey().type(), null, original.getKey().atlas());
                checkFormat(formats, group, format);
                List<LodFaceMesh.Packet> entries = records.computeIfAbsent(group,
                        ignored -> new ArrayList<>());
                for (int i = 0; i < faces.size(); ++i) {
                    // Each face covers four vertices, so its style is read from the start of quad
                    // i: with a 32-byte stride, face 3 starts at byte 384.
                    entries.add(new LodFaceMesh.Packet(faces.get(i),
                            LodFaceMesh.style(raw, i * stride * 4, format), original.getKey().material()));
                }
            }
            // Skips past the compact quads; with 10 faces and a 32-byte stride, the plain data
            // starts at byte 1280.
            raw.position(faces.size() * stride * 4);
            if (raw.hasRemaining()) {
                LodMaterial.Surface group = original.getKey().grouped();
                checkFormat(formats, group, format);
                byte[] remaining = new byte[raw.remaining()];
                raw.get(remaining);
                models.computeIfAbsent(group, ignored -> new ByteArrayOutputStream())
                        .writeBytes(remaining);
            }
        }
        LinkedHashSet<LodMaterial.Surface> surfaces = new LinkedHashSet<>(models.keySet());
        surfaces.addAll(records.keySet());
        LinkedHashMap<LodMaterial.Surface, CpuLayer> layers = new LinkedHashMap<>();
        long bytes = 0;
        int quads = 0;
        for (LodMaterial.Surface surface : surfaces) {
            VertexFormat format = formats.get(surface);
            // A surface with only compact faces gets an empty vertex array and zero plain
            // vertices.
            byte[] copy = models.containsKey(surface) ? models.get(surface).toByteArray() : new byte[0];
            LodFaceMesh faces = records.containsKey(surface) ? new LodFaceMesh(format, records.get(surface)) : null;
            int vertices = copy.length / format.getVertexSize();
            bytes += copy.length + (faces == null ? 0 : faces.bytes());
            quads += vertices / 4 + (faces == null ? 0 : faces.quads);
            layers.put(surface, new CpuLayer(copy, format, vertices, faces));
        }
        return new CpuMesh(built.source()
                .x(), built.source().z(), built.source().minY(), built.source().height(), built.step(), treeStep,
                stitched, layers, bytes, quads);
    }

    /**
     * Runs once per frame on the render thread. It installs at most 8 finished bakes within 1.5
     * ms, then rebuilds dirty regions.
     */
    void upload() {
        long start = System.nanoTime();
        int count = 0;
        while (count < 8 && System.nanoTime() - start < 1_500_000) {
            Ready result = ready.poll();
            if (result == null) {
                break;
            }
            try {
                // Results from before a reset or an invalidation are discarded, as are chunks the
                // camera has left behind since the bake was scheduled.
                if (result.epoch != epoch
                        || versions.getOrDefault(result.key, 0L) != result.version) {
                    continue;
                }
                CpuMesh next = result.mesh;
                if (!retained(next.x, next.z)) {
                    continue;
                }
                CpuMesh old = meshes.get(result.key);
                // Same budget deferral as in schedule(), except that a stale chunk always takes
                // its replacement.
                if (old != null && !stale.contains(result.key) && next.bytes > old.bytes
                        && gpuBytes - old.bytes + next.bytes > detailBudget()) {
                    remember(result.key, next);
                    detailLimited.add(result.key);
                    ++detailDeferrals;
                    continue;
                }
                // When the old mesh was stale, it is outdated, so it is not kept as a variant.
                boolean changed = stale.remove(result.key);
                meshes.put(result.key, next);
                if (old != null) {
                    gpuBytes -= old.bytes;
                    if (!changed && (old.step != next.step || old.treeStep != next.treeStep)) {
                        remember(result.key, old);
                    }
                }
                // Each new base mesh feeds the running mean used by detailBudget(), and the
                // refinement scan restarts because this chunk can now be refined.
                if (next.step == 16) {
                    baseBytes += next.bytes;
                    ++baseMeshes;
                    detailCursor = 0;
                }
                gpuBytes += next.bytes;
                meshNanos += result.nanos;
                dirty(next.x, next.z);
                ++count;
                if (next.step <= 2 && !next.stitched && hasNeighbors(result.key)) {
                    neighborRefresh.add(result.key);
                }
            } finally {
                // Runs even after a continue. baking is released only for current results, because
                // an outdated one may share its key with a newer bake already in flight.
                if (result.epoch == epoch
                        && versions.getOrDefault(result.key, 0L) == result.version) {
                    baking.remove(result.key);
                }
            }
        }
        // Always rebuilds one region, and a second only if the frame's upload work is still under
        // 2 ms.
        for (int uploaded = 0; !dirtyRegions.isEmpty() && uploaded < 2
                && (uploaded == 0 || System.nanoTime() - start < 2_000_000); ++uploaded) {
            long key = dirtyRegions.iterator().next();
            dirtyRegions.remove(key);
            uploadRegion(key);
        }
    }

    /**
     * Rebuilds one region's GPU buffers from the current meshes of its 16 chunks, leaving out
     * chunks drawn natively, then swaps them in and closes the old buffers.
     */
    private void uploadRegion(long key) {
        int rx = ChunkPos.getX(key), rz = ChunkPos.getZ(key);
        ArrayList<CpuMesh> members = new ArrayList<>();
        for (int z = rz * 4; z < rz * 4 + 4; ++z) {
            for (int x = rx * 4; x < rx * 4 + 4; ++x) {
                long ck = ChunkPos.asLong(x, z);
                CpuMesh mesh = meshes.get(ck);
                if (mesh != null && !nativeCovered.contains(ck)) {
                    members.add(mesh);
                }
            }
        }
        LinkedHashMap<LodMaterial.Surface, VertexBuffer> buffers = new LinkedHashMap<>();
        LinkedHashMap<LodMaterial.Surface, LodFaceBuffer> faceBuffers = new LinkedHashMap<>();
        long bytes = 0;
        // Members may differ in base height, so every member is offset relative to the first
        // member's minY; the region's height is the largest member height.
        int minY = members.isEmpty() ? 0 : members.getFirst().minY;
        int height = members.stream().mapToInt(CpuMesh::height).max().orElse(0);
        try {
            LinkedHashSet<LodMaterial.Surface> surfaces = new LinkedHashSet<>();
            for (CpuMesh member : members) {
                surfaces.addAll(member.layers.keySet());
            }
            for (LodMaterial.Surface type : surfaces) {
                int length = 0, vertices = 0;
                VertexFormat format = null;
                ArrayList<LodFaceMesh.Part> parts = new ArrayList<>();
                for (CpuMesh member : members) {
                    CpuLayer layer = member.layers.get(type);
                    if (layer == null) {
                        continue;
                    }
                    length += layer.bytes.length;
                    vertices += layer.vertices;
                    format = layer.format;
                    if (layer.faces != null) {
                        // Compact faces get the member's block offset within the region. For
                        // example, chunk x = 9 in region 2 sits (9 - 8) * 16 = 16 blocks in.
                        parts.add(new LodFaceMesh.Part(layer.faces, (member.x - rx * 4) * 16,
                                member.minY - minY, (member.z - rz * 4) * 16, minY));
                    }
                }
                if (!parts.isEmpty()) {
                    LodFaceBuffer faces = new LodFaceBuffer(format, parts);
                    faceBuffers.put(type, faces);
                    bytes += faces.bytes;
                }
                if (length == 0) {
                    continue;
                }
                try (ByteBufferBuilder allocation = new ByteBufferBuilder(length)) {
                    // Wraps the reserved native memory as a ByteBuffer; native byte order makes
                    // the float reads and writes below match the copied vertex bytes.
                    ByteBuffer target = MemoryUtil.memByteBuffer(allocation.reserve(length), length)
                            .order(ByteOrder.nativeOrder());
                    int offset = 0, stride = format.getVertexSize(),
                            positionOffset = format.getOffset(VertexFormatElement.POSITION);
                    for (CpuMesh member : members) {
                        CpuLayer layer = member.layers.get(type);
                        if (layer == null) {
                            continue;
                        }
                        target.position(offset);
                        target.put(layer.bytes);
                        // Shift vertex positions from chunk-local to region-local space
                        for (int v = offset; v < offset + layer.bytes.length; v += stride) {
                            int p = v + positionOffset;
                            target.putFloat(p, target.getFloat(p) + (member.x - rx * 4) * 16);
                            target.putFloat(p + 4, target.getFloat(p + 4) + member.minY - minY);
                            target.putFloat(p + 8, target.getFloat(p + 8) + (member.z - rz * 4) * 16);
                        }
                        offset += layer.bytes.length;
                    }
                    // Quads are drawn as six indices each, and least() picks the smallest index
                    // type that can address this many vertices.
                    MeshData data = new MeshData(allocation.build(), new MeshData.DrawState(format,
                            vertices, vertices / 4 * 6, VertexFormat.Mode.QUADS,
                            VertexFormat.IndexType.least(vertices)));
                    VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                    buffers.put(type, buffer);
                    buffer.bind();
                    buffer.upload(data);
                    bytes += length;
                }
            }
            VertexBuffer.unbind();
            Uploaded next = new Uploaded(rx * 4, rz * 4, minY, height, buffers, faceBuffers, bytes,
                    members.stream().map(member -> ChunkPos.asLong(member.x, member.z))
                            .collect(java.util.stream.Collectors.toUnmodifiableSet()));
            Uploaded previous = regions.put(key, next);
            if (previous != null) {
                previous.close();
            }
            // An empty region still replaces, and so frees, its old buffers, but its own empty
            // entry is closed and not kept.
            if (members.isEmpty()) {
                regions.remove(key);
                next.close();
            }
        } catch (Throwable error) {
            // Buffers created before a failure are closed before the error is rethrown.
            buffers.values().forEach(VertexBuffer::close);
            faceBuffers.values().forEach(LodFaceBuffer::close);
            throw error;
        }
    }

    /**
     * True only when the setting is on, the shader mod is loaded and its bridge reports shaders in
     * use; schedule() also captures this to pick atlas output.
     */
    boolean shaderPass() {
        return DistantLodSettings.shaders() && ModList.get().isLoaded("iris")
                && LodIrisBridge.shaders();
    }

    boolean shadow() {
        return ModList.get().isLoaded("iris") && LodIrisBridge.shadow();
    }

    /**
     * Nothing is drawn during a shadow pass. With shaders active, each render type is drawn at its
     * matching stage using the current shader; otherwise all three are drawn after the level.
     */
    void render(RenderLevelStageEvent event) {
        if (shadow()) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            long now = System.nanoTime();
            if (lastFrame != 0) {
                // Samples outside 1 to 200 ms, such as pauses, are ignored. With a weight of .05,
                // frameMs 16 and a 36 ms sample give 17.
                double sample = (now - lastFrame) / 1_000_000.0;
                if (sample > 1 && sample < 200) {
                    frameMs = frameMs * .95 + sample * .05;
                }
            }
            lastFrame = now;
            upload();
        }
        boolean shader = shaderPass();
        if (shader) {
            RenderType type = event.getStage() == RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS
                    ? RenderType.solid()
                    : event.getStage() == RenderLevelStageEvent.Stage.AFTER_CUTOUT_MIPPED_BLOCKS_BLOCKS
                    ? RenderType.cutoutMipped()
                    : event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                    ? RenderType.translucent() : null;
            if (type != null) {
                draw(type, event, true);
            }
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            for (RenderType type : List.of(RenderType.solid(), RenderType.cutoutMipped(),
                    RenderType.translucent())) {
                draw(type, event, false);
            }
        }
    }

    /**
     * Draws every visible region's buffers for one render type. Surfaces are the outer loop so
     * each program and texture binding is set up once per surface.
     */
    private void draw(RenderType type, RenderLevelStageEvent event, boolean shader) {
        Minecraft mc = Minecraft.getInstance();
        Vec3 camera = event.getCamera().getPosition();
        Frustum frustum = event.getFrustum();
        type.setupRenderState();
        RenderSystem.enablePolygonOffset();
        // A positive polygon offset pushes distant geometry back in depth so coplanar native
        // terrain wins depth tests.
        RenderSystem.polygonOffset(1, 1);
        mc.gameRenderer.lightTexture().turnOnLightLayer();
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_BLOCKS);
        ShaderInstance nativeProgram = shader ? RenderSystem.getShader() : plain;
        if (nativeProgram == null) {
            RenderSystem.disablePolygonOffset();
            type.clearRenderState();
            return;
        }
        long drawStart = System.nanoTime(), batch = ++drawBatch;
        try {
            ArrayList<Uploaded> entries = new ArrayList<>(regions.values());
            if (type == RenderType.translucent()) {
                // Translucent regions are drawn far to near, by distance from the region corner to
                // the camera.
                entries.sort(
                        Comparator.comparingDouble((Uploaded mesh) -> Math.hypot(mesh.x() * 16 - camera.x, mesh.z() * 16 - camera.z))
                                .reversed());
            }
            // Drops regions beyond the radius plus 96 blocks and those outside the frustum, tested
            // with a 64 by 64 block box spanning the region's height.
            entries.removeIf(entry -> Math.hypot(entry.x() * 16 + 8 - camera.x,
                    entry.z() * 16 + 8 - camera.z) > DistantLodSettings.radius() + 96
                    || !frustum.isVisible(new AABB(entry.x() * 16, entry.minY(), entry.z() * 16,
                    entry.x() * 16 + 64, entry.minY() + entry.height(), entry.z() * 16 + 64)));
            // Orders surfaces so that material-less ones come first (-2), then atlas ones (-1),
            // then the rest by material id.
            TreeSet<LodMaterial.Surface> surfaces = new TreeSet<>(Comparator.comparingInt(
                    s -> s.atlas() ? -1 : s.material() == null ? -2 : s.material().id));
            for (Uploaded mesh : entries) {
                for (LodMaterial.Surface surface : mesh.layers.keySet()) {
                    if (surface.type() == type) {
                        surfaces.add(surface);
                    }
                }
                for (LodMaterial.Surface surface : mesh.faces.keySet()) {
                    if (surface.type() == type) {
                        surfaces.add(surface);
                    }
                }
            }
            for (LodMaterial.Surface surface : surfaces) {
                // Atlas and material surfaces use the shader chosen above, and the remaining
                // material-less groups use plainFaces.
                ShaderInstance program = surface.atlas() || surface.material() != null ? nativeProgram : plainFaces;
                program.setDefaultUniforms(VertexFormat.Mode.QUADS, event.getModelViewMatrix(),
                        event.getProjectionMatrix(), mc.getWindow());
                // The offset is cleared before apply() so no value left from an earlier region
                // carries over.
                if (program.CHUNK_OFFSET != null) {
                    program.CHUNK_OFFSET.set(0.0F, 0.0F, 0.0F);
                }
                program.apply();
                String key = program.getClass().getSimpleName() + ":" + program.getName()
                        + ":false";
                if (programs.add(key)) {
                    LoggerFactory.getLogger("GeostepDetail").info("DISTANT_PROGRAM {}", key);
                }
                // Atlas surfaces bind nothing extra, other material-less ones bind the block atlas
                // to unit 0, and materials bind their own textures; try-with-resources releases
                // the binding.
                try (LodMaterial.Binding binding = surface.material() == null
                        ? new LodMaterial.Binding(surface.atlas() ? Map.of() : Map.of(0,
                        mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId()))
                        : surface.material().bind(program, shader)) {
                    for (Uploaded chunk : entries) {
                        VertexBuffer buffer = chunk.layers.get(surface);
                        LodFaceBuffer faces = chunk.faces.get(surface);
                        if (buffer == null && faces == null) {
                            continue;
                        }
                        // The camera-relative offset keeps the float values small so distant
                        // geometry keeps its precision.
                        float dx = (float) (chunk.x() * 16 - camera.x), dy = (float) (chunk.minY()
                                - camera.y), dz = (float) (chunk.z() * 16
                                - camera.z);
                        // The shader path moves regions through CHUNK_OFFSET; otherwise the offset
                        // is folded into a translated copy of the model-view matrix.
                        if (shader && program.CHUNK_OFFSET != null) {
                            program.CHUNK_OFFSET.set(dx, dy, dz);
                            program.CHUNK_OFFSET.upload();
                        } else if (program.MODEL_VIEW_MATRIX != null) {
                            program.MODEL_VIEW_MATRIX.set(new Matrix4f(event.getModelViewMatrix())
                                    .translate(dx, dy, dz));
                            program.MODEL_VIEW_MATRIX.upload();
                        }
                        if (buffer != null) {
                            buffer.bind();
                            buffer.draw();
                            ++draws;
                        }
                        if (faces != null) {
                            // draw() returns true when the compact face path was used; both
                            // outcomes count as draws.
                            if (faces.draw(program, batch)) {
                                ++compactDraws;
                            } else {
                                ++compatibleDraws;
                            }
                            ++draws;
                        }
                    }
                } finally {
                    program.clear();
                }
            }
        } finally {
            // The finally block restores GL and render state even when a draw throws.
            VertexBuffer.unbind();
            RenderSystem.disablePolygonOffset();
            type.clearRenderState();
            drawNanos += System.nanoTime() - drawStart;
        }
        ++frames;
    }

    /**
     * Marks one chunk's data as outdated; chunks this class holds nothing for are ignored.
     */
    void invalidate(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        if (!source.containsKey(key) && !meshes.containsKey(key) && !requested.containsKey(key)
                && !baking.contains(key)) {
            return;
        }
        detailCursor = planCursor = 0;
        detailLimited.remove(key);
        // Bumping the version, for example from 0 to 1, makes any running bake and any queued
        // result for this chunk drop out in upload().
        versions.merge(key, 1L, Long::sum);
        requested.remove(key);
        // Clearing baking right away lets a fresh bake start as soon as a new snapshot arrives,
        // while the outdated one finishes unseen.
        baking.remove(key);
        byte[] data = source.remove(key);
        if (data != null) {
            sourceBytes -= data.length;
        }
        // The old mesh keeps drawing until its replacement is installed, but its cached variants
        // are discarded as outdated.
        stale.add(key);
        forget(key);
    }

    /**
     * Counts the loaded chunks in a band one chunk wider than native render distance that are not
     * inside native range, and how many of them a region buffer currently covers.
     */
    String handoffStatistics() {
        Minecraft mc = Minecraft.getInstance();
        int cachedRing = 0, coveredRing = 0;
        if (mc.level != null) {
            int cx = mc.player.getBlockX() >> 4, cz = mc.player.getBlockZ() >> 4,
                    r = mc.options.getEffectiveRenderDistance();
            for (int z = cz - r - 1; z <= cz + r + 1; ++z) {
                for (int x = cx - r - 1; x <= cx + r + 1; ++x) {
                    if (DistantLodSettings.insideNative(x, z, mc.player.getX(), mc.player.getZ(), r) || mc.level
                            .getChunkSource().getChunk(x, z, ChunkStatus.FULL, false) == null) {
                        continue;
                    }
                    ++cachedRing;
                    Uploaded batch = regions.get(region(x, z));
                    if (batch != null && batch.columns.contains(ChunkPos.asLong(x, z))
                            && !nativeCovered.contains(ChunkPos.asLong(x, z))) {
                        ++coveredRing;
                    }
                }
            }
        }
        return "cachedRing=" + cachedRing + " lodRing=" + coveredRing + " nativeReady="
                + nativeCovered.size();
    }

    boolean covered() {
        return meshes.size() >= 4;
    }

    int refinedMeshes() {
        return (int) meshes.values().stream().filter(m -> m.step < 16).count();
    }

    /**
     * A chunk counts as shown when native rendering covers it or its region buffer was built with
     * its mesh.
     */
    boolean uploaded(int x, int z) {
        long key = ChunkPos.asLong(x, z);
        Uploaded batch = regions.get(region(x, z));
        return nativeCovered.contains(key) || (batch != null && batch.columns.contains(key));
    }

    String rangeStatistics() {
        int covered = 0;
        int[] sectors = new int[4], goals = new int[4];
        for (Target target : wanted) {
            int x = ChunkPos.getX(target.key), z = ChunkPos.getZ(target.key);
            double dx = x * 16.0 + 8 - cameraX, dz = z * 16.0 + 8 - cameraZ;
            // Assigns each target to the axis with the larger offset: +x east, -x west, +z south,
            // -z north. Ties go to the z sectors.
            int sector = Math.abs(dx) > Math.abs(dz)
                    ? dx > 0 ? 0 : 1 : dz > 0 ? 2 : 3;
            ++goals[sector];
            if (uploaded(x, z)) {
                ++covered;
                ++sectors[sector];
            }
        }
        return "rangeCovered=" + covered + "/" + wanted.size() + " east=" + sectors[0] + "/"
                + goals[0] + " west=" + sectors[1] + "/" + goals[1] + " south=" + sectors[2] + "/"
                + goals[2] + " north=" + sectors[3] + "/" + goals[3];
    }

    /**
     * Checks the 16 by 16 chunk square around the startup anchor, which gives the fixed total of
     * 256.
     */
    private String startupStatistics() {
        int covered = 0;
        for (int z = startupZ - 8; z < startupZ + 8; ++z) {
            for (int x = startupX - 8; x < startupX + 8; ++x) {
                long key = ChunkPos.asLong(x, z);
                Uploaded uploaded = regions.get(region(x, z));
                if (nativeCovered.contains(key)
                        || (uploaded != null && uploaded.columns.contains(key))) {
                    ++covered;
                }
            }
        }
        return "startupCovered=" + covered + "/256 ";
    }

    /**
     * One-line key=value summary of the counters, budgets and settings, for diagnostics.
     */
    String statistics() {
        return startupStatistics() + "snapshots=" + received + " meshes=" + meshes.size()
                + " regions=" + regions.size()
                + " quads=" + meshes.values().stream().mapToLong(CpuMesh::quads).sum()
                + " coarseChunks=" + meshes.values().stream().filter(m -> m.step >= 4).count()
                + " meshBudgetMiB=" + meshBudget / 1_048_576.0 + " detailDeferrals=" + detailDeferrals
                + " variantHits=" + variantHits + " variantMiB=" + variantBytes / 1_048_576.0
                + " lodPressure=" + pressure + " nativeCovered=" + nativeCovered.size()
                + " vertexMiB=" + gpuBytes / 1_048_576.0 + " borderRefresh=" + neighborRefresh.size()
                + " queued=" + baking.size() + " requests=" + requested.size() + " sent="
                + requestsSent
                + " duplicateRequests=" + duplicateRequests + " draws=" + draws + " compactDraws="
                + compactDraws + " compatibleDraws=" + compatibleDraws + " exactChunks="
                + meshes.values().stream().filter(m -> m.step == 1).count() + " shadowDraws=" + shadowDraws + " passes="
                + frames + " cpuBakeMs=" + meshNanos / 1_000_000.0 + " avgPassMs=" + (frames == 0 ? 0
                : drawNanos / 1_000_000.0 / frames) + " extraChunks=" + DistantLodSettings.extraChunks() + " trees=" + DistantLodSettings
                .trees() + " planned=" + planCursor + "/" + wanted.size() + " quality=" + DistantLodSettings
                .quality() + " mode=" + DistantLodSettings.mode() + " shader=" + shaderPass() + " " + LodMaterial
                .statistics() + " failure=" + failure;
    }

    /**
     * Snapshots and requests are kept, so meshes are rebuilt from held data without asking the
     * server again.
     */
    void resourcesReloaded() {
        resetMeshes(false);
    }

    @Override
    public void close() {
        resetMeshes(true);
    }

    /**
     * Holding the ready lock makes the epoch bump and the queue clears atomic with respect to
     * workers delivering results. Running jobs finish, but their epoch no longer matches, so their
     * output is dropped.
     */
    private void resetMeshes(boolean discardSource) {
        synchronized (ready) {
            ++epoch;
            // Jobs not yet started are removed from the pool queue and never run.
            workers.getQueue().clear();
            for (Uploaded mesh : regions.values()) {
                mesh.close();
            }
            regions.clear();
            meshes.clear();
            dirtyRegions.clear();
            nativeCovered.clear();
            neighborRefresh.clear();
            stale.clear();
            ready.clear();
            // Only a full close drops snapshots, requests and versions and re-anchors the startup
            // area.
            if (discardSource) {
                source.clear();
                requested.clear();
                versions.clear();
                sourceBytes = 0;
                startupAnchored = false;
            }
            nativeSeen.clear();
            baking.clear();
            gpuBytes = 0;
            wanted = List.of();
            planCursor = 0;
            // NaN forces a replan on the next tick.
            plannedX = Double.NaN;
            retryPlan = false;
            tick = 0;
            failure = null;
            variants.clear();
            baseMeshes = baseBytes = variantBytes = 0;
            detailLimited.clear();
            refinements = List.of();
            detailCursor = fastTicks = slowTicks = 0;
            pressure = 0;
            lastFrame = 0;
            frameMs = 16;
            LodFaceProgram.clear();
        }
    }
}
