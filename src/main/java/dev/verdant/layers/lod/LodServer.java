/*
 * Serves distant-terrain preview tiles for the overworld to players who have the LOD channel. On
 * login or dimension change, info sends the world's random session id and RADIUS. A request must
 * echo that id, and it is then rate-limited, bounded per player and distance-checked. It is
 * answered from an access-ordered cache, or sampled on a two-thread pool whose result is posted
 * back through server.execute before the cache or PENDING is touched. Stopping marks every context
 * closing so late results are dropped, and stopped clears all static state.
 */
package dev.verdant.layers.lod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "verdantlayers")
public final class LodServer {
    /**
     * 2560 blocks, only advertised in Info; request acceptance is bounded separately at 3072
     * blocks.
     */
    public static final int RADIUS = 40 * 64;
    /**
     * Keyed by level identity, with one Context per level; contexts are only created for the
     * overworld, because info and request both check the dimension first.
     */
    private static final Map<ServerLevel, Context> WORLDS = new IdentityHashMap<>();
    /**
     * Keys a player asked for that are not yet answered; capped at 12, and emptied on answer,
     * sampling failure, pool rejection, dimension change or logout.
     */
    private static final Map<UUID, Set<LodTile.Key>> PENDING = new HashMap<>();
    private static final Map<UUID, Budget> BUDGETS = new HashMap<>();
    private static ThreadPoolExecutor SAMPLER;

    /** Per-player token bucket: bursts of 24 requests, refilled at 96 per second. */
    private static final class Budget {
        /**
         * Refill is elapsed nanoseconds times 96 per 1e9, capped at 24; after 50 ms, 4.8 tokens
         * are added.
         */
        private long time = System.nanoTime();
        private double tokens = 24;

        private boolean acquire() {
            long now = System.nanoTime();
            tokens = Math.min(24, tokens + (now - time) * 96d / 1_000_000_000d);
            time = now;
            // Time has already advanced, so a rejected call keeps the partial refill.
            if (tokens < 1) return false;
            tokens--;
            return true;
        }
    }
    private static final Logger LOG = LoggerFactory.getLogger("GeostepLOD");
    private static final class Context {
        /**
         * Clients echo this id; after stopped clears WORLDS, a new Context gets a fresh id, so
         * stale requests trigger a fresh Info.
         */
        final long id = ThreadLocalRandom.current().nextLong();
        final LodSampler sampler;
        /**
         * Access order makes the iterator's first key the least recently used; the get in request
         * refreshes a hit.
         */
        final Map<LodTile.Key, LodTile> tiles = new LinkedHashMap<>(1024, 0.75f, true);
        volatile boolean closing;
        Context(ServerLevel level) { sampler = new LodSampler(level); }
    }

    private static Context context(ServerLevel level) {
        return WORLDS.computeIfAbsent(level, Context::new);
    }

    /**
     * False when the level has no context, is closing, or the id differs.
     */
    public static boolean sessionMatches(ServerLevel level, long session) {
        Context context = WORLDS.get(level);
        return context != null && !context.closing && context.id == session;
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) { if (event.getEntity() instanceof ServerPlayer p) info(p); }
    /**
     * Pending keys belong to the old level, so they are dropped before the new Info.
     */
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) { PENDING.remove(p.getUUID()); info(p); } }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { PENDING.remove(event.getEntity().getUUID()); BUDGETS.remove(event.getEntity().getUUID()); }

    public static void info(ServerPlayer player) {
        if (!DistantLodSettings.legacyAvailable() || !player.connection.hasChannel(LodNetwork.Info.TYPE) || player.serverLevel().dimension() != Level.OVERWORLD) return;
        Context world = context(player.serverLevel());
        PacketDistributor.sendToPlayer(player, new LodNetwork.Info(world.id, player.serverLevel().dimension().location(), RADIUS));
    }

    public static void request(ServerPlayer player, LodNetwork.Request request) {
        if (!DistantLodSettings.legacyAvailable() || !player.serverLevel().getServer().isRunning()) return;
        // The token is spent before every later check, so requests rejected further down still
        // cost budget.
        if (!BUDGETS.computeIfAbsent(player.getUUID(), uuid -> new Budget()).acquire()) return;
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) return;
        Context world = context(level);
        if (world.closing) return;
        // A wrong session only resends Info so the client learns the current id.
        if (request.session() != world.id) { info(player); return; }
        LodTile.Key key = new LodTile.Key(request.x(), request.z(), request.width());
        // Uses distance to the tile's nearest edge; 3072 squared is 9,437,184.
        if (!key.valid() || key.distanceSquared(player.getX(), player.getZ()) > 3072d * 3072d) return;
        Set<LodTile.Key> queued = PENDING.computeIfAbsent(player.getUUID(), uuid -> new HashSet<>());
        // add returns false for a key already pending, so duplicates are ignored.
        if (queued.size() >= 12 || !queued.add(key)) return;
        LodTile cached = world.tiles.get(key);
        if (cached != null) {
            // The key leaves PENDING before the cached tile is sent, so that slot frees up at
            // once.
            queued.remove(key);
            PacketDistributor.sendToPlayer(player, new LodNetwork.Tile(world.id, cached));
            return;
        }
        // Two threads and a 64-slot queue; once the queue is full, execute throws
        // RejectedExecutionException. Daemon threads do not keep the JVM alive.
        if (SAMPLER == null) SAMPLER = new ThreadPoolExecutor(2, 2, 15L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), task -> { Thread thread = new Thread(task, "Geostep preview sampler"); thread.setDaemon(true); return thread; });
        try {
            MinecraftServer server = level.getServer();
            UUID uuid = player.getUUID();
            SAMPLER.execute(() -> {
                try {
                    // Only sampling runs on the pool thread; cache and PENDING changes happen
                    // inside server.execute.
                    LodTile tile = world.sampler.sample(key);
                    server.execute(() -> {
                        // The identity check drops results for a context that was cleared and
                        // recreated meanwhile.
                        if (world.closing || !server.isRunning() || WORLDS.get(level) != world) return;
                        world.tiles.put(key, tile);
                        while (world.tiles.size() > 2048) world.tiles.remove(world.tiles.keySet().iterator().next());
                        // The player is looked up again by UUID because they may have left, moved
                        // level or walked beyond 3072 blocks.
                        ServerPlayer active = server.getPlayerList().getPlayer(uuid);
                        Set<LodTile.Key> current = PENDING.get(uuid);
                        if (current != null) current.remove(key);
                        if (active != null && active.serverLevel() == level && key.distanceSquared(active.getX(), active.getZ()) <= Math.pow(3072d, 2))
                            PacketDistributor.sendToPlayer(active, new LodNetwork.Tile(world.id, tile));
                    });
                } catch (Exception failure) {
                    LOG.warn("Could not sample distant terrain tile {}", key, failure);
                    // Clears the pending key on the server thread so the client can ask again.
                    server.execute(() -> { Set<LodTile.Key> current = PENDING.get(uuid); if (current != null) current.remove(key); });
                }
            });
        } catch (RejectedExecutionException busy) { queued.remove(key); }
    }

    /**
     * Shuts the pool down and clears every map; the next context created gets a new session id.
     */
    @SubscribeEvent public static void stop(ServerStoppedEvent event) { if (SAMPLER != null) { SAMPLER.shutdownNow(); SAMPLER = null; } WORLDS.clear(); PENDING.clear(); BUDGETS.clear(); }

    /**
     * Notifies players in the level with the voxel channel when chunk (x, z) changes, if the chunk
     * centre lies within 2592 blocks; chunk x = 10 has its centre at 168.
     */
    static void changed(ServerLevel level, int x, int z) {
        Context world = WORLDS.get(level);
        if (world == null || world.closing) return;
        for (ServerPlayer player : level.players())
            if (player.connection.hasChannel(VoxelNetwork.Changed.TYPE)
                    && Math.hypot(x * 16d + 8d - player.getX(), z * 16d + 8d - player.getZ()) <= 2592d)
                PacketDistributor.sendToPlayer(player, new VoxelNetwork.Changed(world.id, x, z));
    }
    /**
     * Closing is set before the pool stops, so results already posted to the server are discarded;
     * WORLDS is kept until stopped.
     */
    @SubscribeEvent public static void stopping(ServerStoppingEvent event) { WORLDS.values().forEach(world -> world.closing = true); if (SAMPLER != null) { SAMPLER.shutdownNow(); SAMPLER = null; } PENDING.clear(); BUDGETS.clear(); }
}
