package dev.verdant.layers.client.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.VerdantLayers;
import dev.verdant.layers.lod.DistantLodSettings;
import dev.verdant.layers.lod.LodNetwork;
import dev.verdant.layers.lod.VoxelChunk;
import dev.verdant.layers.lod.VoxelNetwork;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.PointerBuffer;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.FunctionProvider;

/** The distant LOD on the stand-in client, in the Overworld with the camera over chunk 0, 0. */
class LodClientTest {
    static final Minecraft MC = Minecraft.getInstance();
    static ClientPacketListener connection;
    static long session = 100;
    static Block grass, sand;

    @BeforeAll
    static void client() throws Exception {
        StandInLauncher.load(Dist.CLIENT);
        grass = VerdantLayers.LAYERS.get("grass").get();
        sand = VerdantLayers.LAYERS.get("sand").get();
        // LWJGL as it reports a thread without a GL context: no OpenGL 4.3, so compact faces take their compatible path.
        var capabilities = GLCapabilities.class.getDeclaredConstructor(FunctionProvider.class, Set.class, boolean.class, IntFunction.class);
        capabilities.setAccessible(true);
        GL.setCapabilities(capabilities.newInstance((FunctionProvider) name -> 0L, Set.of(), false, (IntFunction<PointerBuffer>) BufferUtils::createPointerBuffer));
        MC.level = new ClientLevel(Level.OVERWORLD, -64, 320, Holder.direct(new Biome(0.8F, true)));
        connection = new ClientPacketListener(MC.level.registryAccess());
        MC.player = new LocalPlayer(MC.level, connection);
        MC.player.setPos(8, 80, 8);
        MC.gameRenderer.getMainCamera().setPosition(new Vec3(8, 80, 8));
        // Smooth lighting samples the game's own ambient occlusion, which the stand-in does not rebuild.
        MC.options.ambientOcclusion().set(false);
        // The block atlas: the mod's two distant textures, water, and one sprite a block for the cube models.
        TextureAtlas atlas = (TextureAtlas) MC.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS);
        for (String name : List.of("distant_canopy", "distant_surface")) {
            atlas.add(new TextureAtlasSprite(new SpriteContents(ResourceLocation.fromNamespaceAndPath(VerdantLayers.ID, "block/" + name),
                    NativeImage.read(LodClientTest.class.getResourceAsStream("/assets/verdantlayers/textures/block/" + name + ".png"))), 64, 64, 0, 0));
        }
        TextureAtlasSprite water = sprite("block/water_still", 0xFFE47F3F);
        atlas.add(water);
        IClientFluidTypeExtensions.EXTENSIONS.put(Fluids.WATER, new IClientFluidTypeExtensions() {
            @Override public ResourceLocation getStillTexture() { return water.contents().name(); }
        });
        for (Block block : List.of(Blocks.STONE, Blocks.DIRT, Blocks.GRASS_BLOCK, Blocks.OAK_LOG, grass, sand)) {
            Cube cube = new Cube(sprite(name(block), 0xFF808080));
            block.getStateDefinition().getPossibleStates().forEach(state ->
                    MC.getModelManager().getBakedRegistry().put(BlockModelShaper.stateToModelLocation(state), cube::quads));
        }
    }

    static String name(Block block) { return "block/" + BuiltInRegistries.BLOCK.getKey(block).getPath(); }

    /** A block model with one untinted quad a side (the LOD reads its sprite). */
    record Cube(TextureAtlasSprite sprite) {
        List<BakedQuad> quads(BlockState state, Direction side, RandomSource random) {
            return side == null ? List.of() : List.of(new BakedQuad(new int[32], -1, side, sprite, true, true));
        }
    }

    static TextureAtlasSprite sprite(String name, int... abgr) {
        int size = (int) Math.sqrt(abgr.length);
        NativeImage image = new NativeImage(size, size, true);
        for (int i = 0; i < abgr.length; i++) image.setPixelRGBA(i % size, i / size, abgr[i]);
        return new TextureAtlasSprite(new SpriteContents(ResourceLocation.parse(name), image), 256, 256, 16, 32);
    }

    /** A fresh session: the client left the last one, and the server's Info starts the next. */
    @BeforeEach
    void join() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        connection.sent.clear();
        tick();
        assertFalse(LodClient.active(), "no LOD before the server's Info");
        assertTrue(connection.sent.isEmpty());
        receive(new LodNetwork.Info(++session, Level.OVERWORLD.location(), 2560));
        // Each tick plans within a time budget, so the eight request slots may take more than one tick to fill.
        for (int i = 0; i < 20 && requests().size() < 8; i++) tick();
    }

    static void tick() { NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()); }

    /** The server sends a payload: it crosses the wire through its codec to the client's registered handler. */
    @SuppressWarnings("unchecked")
    static void receive(CustomPacketPayload payload) {
        var registration = (PayloadRegistrar.Registration<CustomPacketPayload>) PayloadRegistrar.PAYLOADS.get(payload.type().id());
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registration.codec();
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer(), connection.registryAccess());
        codec.encode(wire, payload);
        registration.handler().handle(codec.decode(wire), () -> MC.player);
    }

    static List<VoxelNetwork.Request> requests() {
        return connection.sent.stream().filter(VoxelNetwork.Request.class::isInstance).map(VoxelNetwork.Request.class::cast).toList();
    }

    @Test
    void infoActivatesTheLodAndATickRequestsTheNearestChunksWithinTheRadius() {
        assertTrue(LodClient.active());
        assertEquals((12 + DistantLodSettings.extraChunks()) * 16, DistantLodSettings.radius());
        List<VoxelNetwork.Request> sent = requests();
        // Eight unanswered at most, nearest first: the camera's chunk, its four neighbours, then corners.
        assertEquals(8, sent.size());
        assertEquals(List.of(0, 0), List.of(sent.getFirst().x(), sent.getFirst().z()));
        for (VoxelNetwork.Request request : sent) {
            assertEquals(List.of(session, sent.getFirst().serial() + sent.indexOf(request)), List.of(request.session(), request.serial()));
            assertTrue(Math.abs(request.x()) <= 1 && Math.abs(request.z()) <= 1, request::toString);
            assertTrue(Math.hypot(request.x() * 16 + 8 - 8, request.z() * 16 + 8 - 8) <= DistantLodSettings.radius());
        }
        // While the eight are unanswered, nothing more is asked.
        tick();
        assertEquals(8, requests().size());
    }

    /**
     * Chunk 0, 0: stone, a grass block under grass layers of 1-8 eighths (x < 8), a waterlogged sand layer of 2 under
     * water (x >= 8, z < 8), grass layers of 4 with an oak and its leaves (x >= 8, z >= 8).
     */
    static VoxelChunk terrain() {
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = new ServerLevel(server);
        Registry.register(server.registryAccess().registryOrThrow(Registries.BIOME), ResourceLocation.withDefaultNamespace("plains"), level.defaultBiome().value());
        LevelChunk chunk = level.getChunk(0, 0);
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++) {
                for (int y = 56; y < 60; y++) chunk.setBlockState(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState(), false);
                chunk.setBlockState(new BlockPos(x, 60, z), Blocks.GRASS_BLOCK.defaultBlockState(), false);
                BlockState layer = x < 8 ? grass.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, layers(x, z))
                        : z < 8 ? sand.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 2).setValue(TerrainLayerBlock.WATERLOGGED, true)
                        : grass.defaultBlockState().setValue(TerrainLayerBlock.LAYERS, 4);
                chunk.setBlockState(new BlockPos(x, 61, z), layer, false);
                if (x >= 8 && z < 8) chunk.setBlockState(new BlockPos(x, 62, z), Blocks.WATER.defaultBlockState(), false);
            }
        for (int y = 62; y < 66; y++) chunk.setBlockState(new BlockPos(12, y, 12), Blocks.OAK_LOG.defaultBlockState(), false);
        for (BlockPos leaf : BlockPos.betweenClosed(new BlockPos(10, 65, 10), new BlockPos(13, 66, 13)))
            if (!leaf.equals(new BlockPos(12, 65, 12))) chunk.setBlockState(leaf, Blocks.OAK_LEAVES.defaultBlockState(), false);
        return VoxelChunk.capture(chunk, level);
    }

    static int layers(int x, int z) { return 1 + z / 2; }

    static int snapshots() { return Integer.parseInt(LodClient.statistics().replaceAll(".* snapshots=(\\d+) .*", "$1")); }

    /** The upward quads of a mesh: {min x, max x, min z, max z, height above the chunk's floor}, and the sprite each draws. */
    record Top(float x0, float x1, float z0, float z1, float y, LodMaterial.Surface surface) {
        boolean covers(int x, int z) { return x0 <= x && x + 1 <= x1 && z0 <= z && z + 1 <= z1; }
    }

    static List<Top> tops(VoxelMesh.Built built, Set<ResourceLocation> sprites) {
        List<Top> tops = new ArrayList<>();
        built.layers().forEach((surface, mesh) -> {
            ByteBuffer vertices = mesh.vertexBuffer().order(ByteOrder.nativeOrder());
            sprites.add(surface.material().sprite.contents().name());
            for (int quad = 0; quad < mesh.drawState().vertexCount() / 4; quad++) {
                // 32 bytes a vertex: position at 0, the normal's y byte at 29.
                int at = quad * 128;
                if (vertices.get(at + 29) != 127) continue;
                float x0 = Float.MAX_VALUE, x1 = -x0, z0 = x0, z1 = -x0;
                for (int v = at; v < at + 128; v += 32) {
                    x0 = Math.min(x0, vertices.getFloat(v));
                    x1 = Math.max(x1, vertices.getFloat(v));
                    z0 = Math.min(z0, vertices.getFloat(v + 8));
                    z1 = Math.max(z1, vertices.getFloat(v + 8));
                }
                tops.add(new Top(x0, x1, z0, z1, vertices.getFloat(at + 4), surface));
            }
        });
        return tops;
    }

    @Test
    void replyIsAcceptedAndBakedIntoQuadsAtTheLayerHeights() throws Exception {
        byte[] data = terrain().encode();
        int before = snapshots();
        receive(new VoxelNetwork.Reply(session, 0, 0, requests().getFirst().serial(), data));
        assertEquals(before + 1, snapshots());
        // The base mesh bakes on the mesh threads; the frame after the sky installs it and builds its region.
        for (int frame = 0; frame < 500 && !LodClient.statistics().contains("meshes=1 "); frame++) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_SKY, MC.gameRenderer.getMainCamera(),
                    new Frustum(), new Matrix4f(), new Matrix4f()));
            Thread.sleep(5);
        }
        assertTrue(LodClient.statistics().contains("meshes=1 regions=1 "), LodClient::statistics);

        Set<ResourceLocation> sprites = new HashSet<>();
        try (VoxelMesh.Built built = VoxelMesh.build(VoxelChunk.decode(data), 1, true, 2, true)) {
            List<Top> tops = tops(built, sprites);
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++) {
                    int cx = x, cz = z;
                    List<Float> heights = tops.stream().filter(top -> top.covers(cx, cz)).map(Top::y).sorted().toList();
                    // Heights above the chunk floor at y -64: the layer at y 61 tops out at 125 + eighths / 8.
                    List<Float> expected = x < 8 ? List.of(125 + layers(x, z) / 8F)
                            : z < 8 ? List.of(125.25F, 127F)
                            : x >= 10 && x < 14 && z >= 10 && z < 14 ? List.of(125.5F, 131F) : List.of(125.5F);
                    assertEquals(expected, heights, x + "," + z);
                }
            // Water is drawn translucent over the sand; the leaves as the flat canopy; the covered grass block as dirt.
            assertTrue(tops.stream().anyMatch(top -> top.y() == 127F && top.surface().type() == RenderType.translucent()));
            assertTrue(tops.stream().anyMatch(top -> top.y() == 131F && top.surface().material().flat()));
        }
        assertTrue(sprites.contains(ResourceLocation.parse(name(Blocks.DIRT))), sprites::toString);
        assertFalse(sprites.contains(ResourceLocation.parse(name(Blocks.GRASS_BLOCK))), sprites::toString);
    }

    @Test
    void changedMarksTheChunkStaleAndItIsRequestedAgain() throws Exception {
        long first = requests().getFirst().serial();
        receive(new VoxelNetwork.Reply(session, 0, 0, first, terrain().encode()));
        receive(new VoxelNetwork.Changed(session, 0, 0));
        tick();
        // The one free request slot goes to chunk 0, 0 again, with a new serial, not to the next chunk of the plan.
        VoxelNetwork.Request again = requests().getLast();
        assertEquals(List.of(9, 0, 0, first + 8), List.of(requests().size(), again.x(), again.z(), again.serial()));
        // A late reply to the old request is not taken.
        int before = snapshots();
        receive(new VoxelNetwork.Reply(session, 0, 0, first, terrain().encode()));
        assertEquals(before, snapshots());
    }

    @Test
    void compactFacesDecodeBackAndJoinRelocatesThem() {
        LodMaterial stone = LodMaterial.of(sprite("block/compact_stone", 0xFF808080));
        int[] light = {1, 2, 3, 4, 5, 6, 7, 8};
        // A top face of one tile, and a ceiling side face of 2 by 2 tiles lit three ways, one of them like the top.
        LodFaceMesh.Face top = LodFaceMesh.face(new float[] {2, 2, 1, 3, 0.5F, 4}, 0, Direction.UP, false, false, false, light);
        int[] tiles = new int[32];
        for (int i = 0; i < 32; i++) tiles[i] = i < 8 || i >= 24 ? light[i % 8] : 100 + i;
        LodFaceMesh.Face side = LodFaceMesh.face(new float[] {64, 65.5F, 3, 3, 0, 2}, 64, Direction.NORTH, true, false, true, tiles);
        assertEquals(4, side.tiles());
        byte[] style = new byte[32];
        style[28] = 127;
        List<LodFaceMesh.Packet> packets = List.of(new LodFaceMesh.Packet(top, style, stone), new LodFaceMesh.Packet(side, style, stone));
        LodFaceMesh mesh = new LodFaceMesh(DefaultVertexFormat.BLOCK, packets);
        assertEquals(5, mesh.quads);
        List<LodFaceMesh.Packet> decoded = mesh.packets();
        for (int i = 0; i < 2; i++) {
            LodFaceMesh.Face in = packets.get(i).face(), out = decoded.get(i).face();
            assertEquals(List.of(in.low(), in.high(), in.flags(), in.width(), in.height()), List.of(out.low(), out.high(), out.flags() & ~0xC0, out.width(), out.height()));
            assertArrayEquals(in.light(), out.light());
            assertArrayEquals(style, decoded.get(i).style());
            assertEquals(stone, decoded.get(i).material());
        }
        // Heights count from the face's origin, y 64.
        assertArrayEquals(new float[] {0, 1.5F, 3, 3, 0, 2}, LodFaceMesh.bounds(decoded.get(1).face()));
        // Every row of the ceiling face, counted down from its top, samples inside the sprite: 32 bytes a vertex, v at 20.
        ByteBuffer expanded = ByteBuffer.wrap(LodFaceMesh.expand(packets.get(1), DefaultVertexFormat.BLOCK)).order(ByteOrder.nativeOrder());
        for (int v = 20; v < expanded.capacity(); v += 32) {
            float sampled = expanded.getFloat(v);
            assertTrue(sampled >= stone.sprite.getV0() && sampled <= stone.sprite.getV1(), v + ": " + sampled);
        }

        // Joined after a copy of itself moved 16, 3, 32 in its region: descriptors first, each part's data after them.
        ByteBuffer joined = ByteBuffer.allocate(2 * mesh.data.length);
        LodFaceMesh.join(List.of(new LodFaceMesh.Part(mesh, 0, 0, 0, 0), new LodFaceMesh.Part(mesh, 16, 3, 32, -64)), joined);
        int moved = 2 * 32;
        assertEquals(LodFaceMesh.translated(top.low(), 16, 3, 32), joined.getInt(moved));
        assertEquals(List.of(16.5F, 5F, 33F), List.of(LodFaceMesh.x(joined.getInt(moved)), LodFaceMesh.y(joined.getInt(moved)), LodFaceMesh.z(joined.getInt(moved))));
        assertEquals(-64, joined.getInt(moved + 8) >> 8);
        // The moved face's style and light offsets point into the second part's copy of the data.
        int styleWord = joined.getInt(moved + 12), lightWord = joined.getInt(moved + 16);
        assertTrue(styleWord * 4 >= 4 * 32 + mesh.data.length - 2 * 32);
        assertEquals(stone.sprite.getU0(), joined.getFloat(styleWord * 4));
        for (int i = 0; i < 8; i++) assertEquals(light[i], joined.getInt((lightWord + i) * 4));
        assertThrows(IllegalArgumentException.class, () -> LodFaceMesh.join(List.of(new LodFaceMesh.Part(mesh, 200, 0, 0, 0)),
                ByteBuffer.allocate(mesh.data.length)));
    }

    @Test
    void flatLitFacesOfAnOpaqueBlockTakeTheLightInFrontOfThem() {
        // Stone at 0, 8, 0 under open sky: dark inside, full sky light in front of its faces.
        int[] states = new int[16 * 400];
        byte[] light = new byte[states.length];
        Arrays.fill(light, (byte) 0xF0);
        VoxelChunk chunk = new VoxelChunk(0, 0, 0, 16, states, light, new int[64]);
        states[chunk.index(0, 8, 0)] = Block.getId(Blocks.STONE.defaultBlockState());
        light[chunk.index(0, 8, 0)] = 0;
        BakedQuad top = new BakedQuad(new int[32], -1, Direction.UP, sprite("block/lit_stone", 0xFF808080), true, true);
        LodLighting.Light[] lit = LodLighting.model(new VoxelView(chunk, 1), Blocks.STONE.defaultBlockState(), new BlockPos(0, 8, 0), top);
        assertEquals(LightTexture.pack(0, 15), lit[0].packed());
    }

    @Test
    void averageIsTheAlphaWeightedColourOfTheSprite() {
        // Opaque red, half-transparent blue, two clear greens: clear pixels do not count, the half one counts half.
        assertEquals(255 * 255 / 383 << 16 | 255 * 128 / 383, LodMaterial.of(sprite("block/average", 0xFF0000FF, 0x80FF0000, 0x0000FF00, 0x0000FF00)).average());
        assertEquals(0xFFFFFF, LodMaterial.of(sprite("block/clear", 0, 0, 0, 0)).average());
    }

    @Test
    void farPlaneAndFogFollowTheRadius() {
        int radius = DistantLodSettings.radius();
        // What LodProjectionMixin does with the game's far plane, and the distance LodIrisDistanceMixin reports.
        assertEquals(radius * 2F, LodClient.farPlane(100F));
        assertEquals(5000F, LodClient.farPlane(5000F));
        ViewportEvent.RenderFog terrain = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.NONE, 100F, 200F);
        ViewportEvent.RenderFog sky = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_SKY, FogType.NONE, 100F, 200F);
        ViewportEvent.RenderFog water = new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, FogType.WATER, 1F, 20F);
        List.of(terrain, sky, water).forEach(NeoForge.EVENT_BUS::post);
        assertEquals(List.of((float) radius, radius + 64F, true), List.of(terrain.getNearPlaneDistance(), terrain.getFarPlaneDistance(), terrain.isCanceled()));
        assertEquals(List.of(0F, radius + 64F), List.of(sky.getNearPlaneDistance(), sky.getFarPlaneDistance()));
        assertEquals(List.of(1F, 20F, false), List.of(water.getNearPlaneDistance(), water.getFarPlaneDistance(), water.isCanceled()));

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        assertEquals(100F, LodClient.farPlane(100F));
    }
}
