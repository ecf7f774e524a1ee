/*
 * Checks the server side of the LOD feature against a world built inside the test. start fills
 * blocks 0 to 79 on both axes (chunks 0 to 4) with stone, a grass layer and water, queues light
 * for one section and sets two biome cells. startServer then logs a player in and keeps the Info
 * payload that the login sends. send encodes a client payload through its registered codec and
 * hands the decoded copy to its handler, while sent reads back what the player's connection
 * received. Each test requests, ticks until a reply appears, then compares the reply with the live
 * level, the saved file or the built heights.
 */
package dev.verdant.layers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.verdant.layers.lod.LodNetwork;
import dev.verdant.layers.lod.LodServer;
import dev.verdant.layers.lod.LodTile;
import dev.verdant.layers.lod.VoxelChunk;
import dev.verdant.layers.lod.VoxelNetwork;
import dev.verdant.layers.lod.VoxelServer;
import dev.verdant.layers.mixin.LodChunkFutureAccess;

import io.netty.buffer.Unpooled;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkResult;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The LOD server on a stand-in server with one player in the Overworld. */
class LodServerTest {
    /**
     * JUnit gives each test a new empty folder; the server saves under it, so the restart inside
     * the first test finds the file the first server wrote.
     */
    @TempDir
    Path world;
    MinecraftServer server;
    ServerLevel level;
    ServerPlayer player;
    LodNetwork.Info info;
    /**
     * Its last two arguments come back unchanged as ints 2 and 3 of the tile node at block (0, 0),
     * where start places this biome.
     */
    final Biome river = new Biome(0.5F, true, 0x55AA55, 0x3344FF);

    /** The host's chunk cache as LodChunkFutureAccess's invoker makes it: the call goes to the private method. */
    static final class Accessed extends ServerChunkCache implements LodChunkFutureAccess {
        Accessed(ServerLevel level) { super(level); }

        /**
         * Forwards straight to the cache's own getChunkFutureMainThread with the same status and
         * ticket flag, so code holding the cache as LodChunkFutureAccess works on this level's
         * cache, whose regionTickets the tests check afterwards.
         */
        @Override public CompletableFuture<ChunkResult<ChunkAccess>> geostep$requestChunk(int x, int z, ChunkStatus status, boolean ticket) {
            return getChunkFutureMainThread(x, z, status, ticket);
        }
    }

    /** Stone from y 50, a grass layer of 1-8 eighths on top, water up to y 62 over low ground. */
    static int height(int x, int z) { return 58 + ((x * 7 + z * 3) >> 3) % 9; }
    /**
     * floorMod keeps the count in 1 to 8 even for negative sums; for example (3, 2) gives 1 +
     * floorMod(7, 8) = 8, a full block, while (0, 0) gives 1.
     */
    static int layers(int x, int z) { return 1 + Math.floorMod(x + 2 * z, 8); }

    @BeforeEach
    void start() throws InterruptedException {
        StandInLauncher.load();
        startServer();
        Block grass = VerdantLayers.LAYERS.get("grass").get();
        // Each column gets stone from y 50 to below height(x, z), the layer block at that height
        // and water above it through y 62; height(0, 0) is 58, so column (0, 0) has stone 50 to
        // 57, one eighth of grass at 58 and water 59 to 62, while height(8, 8) is 58 + (80 >> 3) %
        // 9 = 59. The 80-block square covers chunk (2, 3) and the two-block border its reply
        // includes.
        for (int x = 0; x < 80; x++)
            for (int z = 0; z < 80; z++) {
                LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
                for (int y = 50; y < height(x, z); y++) chunk.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), false);
                chunk.setBlockState(new BlockPos(x, height(x, z), z), grass.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers(x, z)), false);
                for (int y = height(x, z) + 1; y < 63; y++) chunk.setBlockState(new BlockPos(x, y, z), Blocks.WATER.defaultBlockState(), false);
            }
        // Index i walks x = i & 15, z = (i >> 4) & 15 and y = i >> 8 over one 16-cube section,
        // giving sky light i % 16 and block light i % 7, so neighbouring cells differ and a reply
        // built from default light fails.
        DataLayer sky = new DataLayer(), block = new DataLayer();
        for (int i = 0; i < 4096; i++) {
            sky.set(i & 15, i >> 8, (i >> 4) & 15, i % 16);
            block.set(i & 15, i >> 8, (i >> 4) & 15, i % 7);
        }
        // Section y 3 of chunk (2, 3) spans blocks y 48 to 63 at x 32 to 47 and z 48 to 63, inside
        // the chunk the first test requests.
        level.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(new ChunkPos(2, 3), 3), sky);
        level.getLightEngine().queueSectionData(LightLayer.BLOCK, SectionPos.of(new ChunkPos(2, 3), 3), block);
        // The first test expects the river id at local (5, 60, 9) of this chunk.
        level.getChunk(2, 3).setBiome(1, 2, Holder.direct(river));
        // The tile test expects the river id in the node at block (0, 0).
        level.getChunk(0, 0).setBiome(0, 0, Holder.direct(river));
    }

    /** A server on the world folder with its Overworld; the player logs in there. */
    void startServer() {
        // Built on the temporary folder, so a second call after stop reopens the same saved data.
        server = new MinecraftServer(world);
        Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
        // Each level makes one Accessed cache and always returns it, so the chunk source is a
        // LodChunkFutureAccess and its regionTickets are the ones the tests read.
        level = new ServerLevel(server) {
            final ServerChunkCache source = new Accessed(this);
            @Override public ServerChunkCache getChunkSource() { return source; }
        };
        // Both biomes get registry ids, which the replies and the tile carry and the tests look up
        // with getId.
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("plains"), level.defaultBiome().value());
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("river"), river);
        // Posted by hand so that level-load listeners run before the player arrives.
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(level));
        player = new ServerPlayer(level);
        // Block (40, 56) lies in chunk (2, 3), since 40 >> 4 = 2 and 56 >> 4 = 3, the chunk the
        // tests request and edit.
        player.setPos(40, 70, 56);
        // The client runs the mod: it takes every payload the mod registered.
        player.connection.channels.addAll(PayloadRegistrar.PAYLOADS.keySet());
        // The player is in both the level's list and the server's list before the login event is
        // posted.
        level.players().add(player);
        server.getPlayerList().getPlayers().add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // A new player has a new connection, so after a restart this takes the new server's Info
        // and its session.
        info = sent(LodNetwork.Info.class).getLast();
    }

    @AfterEach
    void stop() {
        // Halts first, then posts the stopping and stopped events so mod listeners shut down; the
        // first test calls this mid-test, and the after-each hook calls it again for the second
        // server.
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
    }

    /** What the client received, as the registered codecs decoded it. */
    <T> List<T> sent(Class<T> type) {
        // Keeps the order in which payloads were sent, so getFirst and getLast mean earliest and
        // latest.
        return player.connection.sent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The client sends a payload: it crosses the wire through its codec to its registered handler. */
    @SuppressWarnings("unchecked")
    void send(CustomPacketPayload payload) {
        // Looks the registration up by the payload's type id; the casts let any payload pass
        // through one codec signature.
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.PAYLOADS.get(payload.type().id());
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        // The buffer carries the server's registry access for codecs that need registries.
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        codec.encode(wire, payload);
        // The handler gets the decoded copy, not the original, so a field the codec drops or
        // changes shows up in the test; the supplier gives the player as the sender.
        registration.handler().handle(codec.decode(wire), () -> player);
    }

    /** Server ticks until the condition holds or the ticks run out; the workers run meanwhile. */
    void tick(int ticks, BooleanSupplier until) throws InterruptedException {
        // The condition is checked before every tick, so a condition that already holds means no
        // tick runs; the one-millisecond sleep lets worker threads progress between ticks.
        for (int i = 0; i < ticks && !until.getAsBoolean(); i++) {
            server.tickServer();
            Thread.sleep(1);
        }
    }

    Path savedFile() throws Exception {
        // The try block closes the walk stream; orElseThrow fails the test when no 2_3.bin was
        // written anywhere under the folder.
        try (Stream<Path> files = Files.walk(world.resolve("geostep-lod-v5"))) {
            return files.filter(file -> file.getFileName().toString().equals("2_3.bin")).findFirst().orElseThrow();
        }
    }

    @Test
    void chunkSnapshotsComeExactFromCaptureMemoryAndDisk() throws Exception {
        // Before any request, no generation exists for the level.
        assertTrue(LodServer.sessionMatches(level, info.session()));
        assertEquals(Level.OVERWORLD.location(), info.dimension());
        assertEquals(2560, info.radius());
        assertFalse(VoxelServer.hasGeneration(level));

        // Asks for chunk (2, 3) with serial 7, which the reply must echo.
        send(new VoxelNetwork.Request(info.session(), 2, 3, 7));
        tick(3000, () -> !sent(VoxelNetwork.Reply.class).isEmpty());
        VoxelNetwork.Reply reply = sent(VoxelNetwork.Reply.class).getFirst();
        assertEquals(7, reply.serial());
        assertTrue(VoxelServer.hasGeneration(level));
        assertTrue(level.getChunkSource().regionTickets.isEmpty(), "the ticket is released after the capture");
        VoxelChunk chunk = VoxelChunk.decode(reply.data());
        Registry<Biome> biomes = server.registryAccess().registryOrThrow(Registries.BIOME);
        // Compares every cell of a 20 by 20 area, from two blocks outside chunk (2, 3) on each
        // side, over y -64 to 319; the chunk origin is x 32, z 48, so local (lx, lz) is block (32
        // + lx, 48 + lz), and biome is checked only inside the chunk's own 16 by 16.
        for (int lx = -2; lx < 18; lx++)
            for (int lz = -2; lz < 18; lz++)
                for (int y = -64; y < 320; y++) {
                    BlockPos pos = new BlockPos(32 + lx, y, 48 + lz);
                    assertEquals(Block.getId(level.getBlockState(pos)), chunk.state(lx, y, lz), pos::toString);
                    // Brightness packs sky light into the high four bits and block light into the
                    // low four.
                    assertEquals(level.getBrightness(LightLayer.SKY, pos) << 4 | level.getBrightness(LightLayer.BLOCK, pos), chunk.brightness(lx, y, lz), pos::toString);
                    if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16)
                        assertEquals(biomes.getId(level.getBiome(pos).value()), chunk.biome(lx, y, lz), pos::toString);
                }
        assertEquals(biomes.getId(river), chunk.biome(5, 60, 9));
        // Local (3, 48, 0) is section index i = 3, so sky is 3 % 16 = 3 and block is 3 % 7 = 3,
        // packed as 3 << 4 | 3 = 51; default light would not give this.
        assertEquals(3 << 4 | 3, chunk.brightness(3, 48, 0), "stored light, not defaults");

        // Served from memory: the reply is sent within the request, before any tick.
        level.getChunk(2, 3).setBlockState(new BlockPos(33, 70, 49), Blocks.STONE.defaultBlockState(), false);
        // The edit just made is not reported through VoxelServer.changed, so the kept snapshot is
        // served as it was and its bytes equal the first reply.
        send(new VoxelNetwork.Request(info.session(), 2, 3, 8));
        assertEquals(2, sent(VoxelNetwork.Reply.class).size());
        assertArrayEquals(reply.data(), sent(VoxelNetwork.Reply.class).getLast().data());

        // After a restart the file answers, though the new world's chunk is empty.
        stop();
        // The new server reuses the folder but its chunk (2, 3) is never filled, so equal bytes
        // can only come from the saved file.
        startServer();
        send(new VoxelNetwork.Request(info.session(), 2, 3, 9));
        tick(3000, () -> !sent(VoxelNetwork.Reply.class).isEmpty());
        assertArrayEquals(reply.data(), sent(VoxelNetwork.Reply.class).getFirst().data());
        // Section 7 of the empty chunk holds only air, and no ticket stays behind.
        assertTrue(level.getChunkSource().regionTickets.isEmpty() && level.getChunk(2, 3).getSection(7).hasOnlyAir());
    }

    @Test
    void reportedEditSendsChangedAfterQuietTicksAndDropsTheFile() throws Exception {
        // Only session and chunk are given; this test reads no serial.
        send(new VoxelNetwork.Request(info.session(), 2, 3));
        tick(3000, () -> !sent(VoxelNetwork.Reply.class).isEmpty());
        // The file exists before the edit; the test later checks that it is removed.
        Path file = savedFile();
        // What LodChunkChangeMixin does after LevelChunk.setBlockState returns a different old state.
        BlockPos pos = new BlockPos(40, 75, 56);
        // (40, 75, 56) is air above the water in chunk (2, 3); a non-null old state means the
        // block changed, so the change is reported the way the mixin does it.
        if (level.getChunkAt(pos).setBlockState(pos, Blocks.STONE.defaultBlockState(), false) != null) VoxelServer.changed(level, pos);
        // Nine quiet ticks send nothing and keep the file; five more bring exactly one Changed for
        // chunk (2, 3) and delete the file, so the notice waits between ten and fourteen ticks
        // without further edits.
        tick(9, () -> false);
        assertTrue(sent(VoxelNetwork.Changed.class).isEmpty() && Files.exists(file));
        tick(5, () -> false);
        assertEquals(List.of(new VoxelNetwork.Changed(info.session(), 2, 3)), sent(VoxelNetwork.Changed.class));
        assertFalse(Files.exists(file));
    }

    @Test
    void wrongSessionAndFarChunksAreRefusedAndCancelDropsJobs() throws Exception {
        // A session one off from the real one must be refused, as must chunk x 170, far from the
        // player's chunk 2.
        send(new VoxelNetwork.Request(info.session() + 1, 2, 3));
        send(new VoxelNetwork.Request(info.session(), 170, 3));
        assertFalse(VoxelServer.hasGeneration(level), "nothing was accepted");

        // Eight pending chunks fill the player's share; Cancel drops them, so a ninth is served.
        for (int x = 0; x < 8; x++) send(new VoxelNetwork.Request(info.session(), x, 0));
        // Drops the player's pending jobs for this session.
        send(new VoxelNetwork.Cancel(info.session()));
        send(new VoxelNetwork.Request(info.session(), 2, 3));
        tick(3000, () -> !sent(VoxelNetwork.Reply.class).isEmpty());
        // A hundred more ticks give any of the eight cancelled chunks (x 0 to 7, z 0) time to be
        // answered; only (2, 3) may appear.
        tick(100, () -> false);
        assertEquals(List.of(new ChunkPos(2, 3)), sent(VoxelNetwork.Reply.class).stream().map(reply -> new ChunkPos(reply.x(), reply.z())).toList());
        assertTrue(level.getChunkSource().regionTickets.isEmpty());
    }

    @Test
    void tileRequestIsAnsweredWithTheSurfaceHeights() throws Exception {
        // Asks for the tile at (0, 0) with size 64; ticks deliver the answer.
        send(new LodNetwork.Request(info.session(), 0, 0, 64));
        tick(3000, () -> !sent(LodNetwork.Tile.class).isEmpty());
        LodNetwork.Tile tile = sent(LodNetwork.Tile.class).getFirst();
        assertEquals(new LodTile.Key(0, 0, 64), tile.tile().key());
        assertEquals(63, tile.tile().seaLevel());
        // Nodes are four ints each on a 9 by 9 grid spaced 8 blocks apart; the first int is the
        // surface in eighths, height * 8 + layers, so node (0, 0) gives 58 * 8 + 1 = 465 and node
        // (1, 0) at block (8, 0) gives 65 * 8 + 1 = 521.
        int[] nodes = tile.tile().nodes();
        for (int z = 0; z < 9; z++)
            for (int x = 0; x < 9; x++)
                assertEquals(height(x * 8, z * 8) * 8 + layers(x * 8, z * 8), nodes[(z * 9 + x) * 4], x + "," + z);
        int riverId = server.registryAccess().registryOrThrow(Registries.BIOME).getId(river);
        // The second int of node (0, 0) holds the biome id plus one above its low eight bits;
        // start put the river there.
        assertEquals(riverId + 1, nodes[1] >> 8);
        // The river's colour arguments come back as the third and fourth ints.
        assertEquals(0x55AA55, nodes[2]);
        assertEquals(0x3344FF, nodes[3]);
    }
}
