/*
 * Draws distant low-detail terrain tiles with OpenGL and blends them into the game's main render
 * target. Each render call plans the tiles the camera needs and uploads up to eight new 9x9 node
 * grids into layers of one integer texture array, evicting the least recently used unprotected
 * layer when it is full. It then re-grounds up to two nearby tiles against loaded chunks,
 * frustum-culls the resident tiles and packs per-tile parameters into a texture buffer. The
 * terrain program draws them as instances into an offscreen target, and the composite program
 * merges that image using a copy of the main depth buffer. GL objects are made on the first
 * render, offscreen targets are rebuilt when size or depth format changes, and State restores the
 * GL state after every render and close.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.pipeline.RenderTarget;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.TerrainSmoothing;
import dev.verdant.layers.lod.LodPlanner;
import dev.verdant.layers.lod.LodTile;
import dev.verdant.layers.lod.LodTile.Key;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33C;
import org.slf4j.LoggerFactory;

/**
 * Every GL call here needs the game's GL context current; close releases everything this class
 * created.
 */
final class LodGpu implements AutoCloseable {
    /**
     * GL object names, where zero means not created yet; terrain doubles as the flag that init has
     * run, checked by render and close.
     */
    private int terrain, composite, vao, array, parameters, parameterTexture, fbo, color, depth;
    private int copyFbo, copyDepth;
    /**
     * width, height and nativeDepthFormat let resize skip rebuilding when nothing changed;
     * capacity is the number of layers in the node texture array.
     */
    private int width, height, capacity, nativeDepthFormat;
    /**
     * The access-order flag (true) makes iteration start at the least recently used entry, which
     * allocate evicts first; get and put in render refresh recency, containsKey does not.
     */
    private final LinkedHashMap<Key, Integer> slots = new LinkedHashMap<>(512, .75f, true);
    /**
     * System.nanoTime of each resident tile's last upload or re-grounding, used to space refreshes
     * at least one second apart.
     */
    private final Map<Key, Long> corrected = new HashMap<>();
    /**
     * Running totals reported by statistics.
     */
    private long frames, uploads, uploadNanos, drawNanos, frameNanos;
    private int lastDrawn;
    private float[] uv;
    /**
     * Only allocated under the geostep.lod.verify property: query pairs at indices 2i (start) and
     * 2i+1 (end), one pair per ring entry.
     */
    private int[] timestamps;
    /**
     * Marks a ring entry whose end stamp was issued but whose result has not been read, so its
     * queries are not overwritten in flight.
     */
    private final boolean[] timestampPending = new boolean[8];
    private int timerCursor;
    private long gpuNanos, gpuSamples;

    /**
     * Returns without drawing when the main target has zero size; the first call may throw
     * IOException while loading shaders.
     */
    void render(RenderLevelStageEvent event, Map<Key, LodTile> available, int radius) throws IOException {
        long frameStart = System.nanoTime();
        Minecraft mc = Minecraft.getInstance();
        RenderTarget target = mc.getMainRenderTarget();
        if (target.width <= 0 || target.height <= 0) return;
        // The snapshot is taken before any GL change, so early returns inside this block still
        // restore the game's state.
        try (State ignored = new State()) {
            if (terrain == 0) init(mc);
            if (timestamps != null) {
                int query = timerCursor * 2;
                // The result is read only once the end query reports it is available, so the CPU
                // never waits on the GPU; a pair still pending gets no new start stamp.
                if (timestampPending[timerCursor] && GL33C.glGetQueryObjecti(timestamps[query + 1], GL33C.GL_QUERY_RESULT_AVAILABLE) != 0) {
                    gpuNanos += GL33C.glGetQueryObjectui64(timestamps[query + 1], GL33C.GL_QUERY_RESULT)
                            - GL33C.glGetQueryObjectui64(timestamps[query], GL33C.GL_QUERY_RESULT);
                    gpuSamples++;
                    timestampPending[timerCursor] = false;
                }
                // A pending pair is skipped here and again at the end stamp, so its in-flight
                // result is never overwritten.
                if (!timestampPending[timerCursor]) GL33C.glQueryCounter(timestamps[query], GL33C.GL_TIMESTAMP);
            }
            // Reads the main depth texture's internal format so resize can create a depth copy the
            // blit accepts; unit 2 is restored by State.
            GL33C.glActiveTexture(GL33C.GL_TEXTURE2);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.getDepthTextureId());
            int format = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_INTERNAL_FORMAT);
            resize(target.width, target.height, format);

            long begin = System.nanoTime();
            Vec3 camera = event.getCamera().getPosition();
            // Plans against the keys already resident, splitting the needed tiles into visible
            // (resident) and missing.
            LodPlanner.Plan resident = LodPlanner.plan(camera.x, camera.z, radius, slots.keySet());
            // Tiles needed this frame must not be evicted by the uploads below.
            Set<Key> protectedKeys = new HashSet<>(resident.visible());
            protectedKeys.addAll(resident.missing());
            // Keep every coarser ancestor of a visible tile resident as well.
            for (Key leaf : resident.visible())
                for (int size = leaf.width() * 2; size <= 512; size *= 2)
                    protectedKeys.add(new Key(Math.floorDiv(leaf.x(), size) * size,
                            Math.floorDiv(leaf.z(), size) * size, size));
            // Uploads are capped at eight per frame; tiles over the cap, or not yet in available,
            // are retried on later frames.
            int uploaded = 0;
            for (Key key : resident.missing()) {
                if (!available.containsKey(key) || slots.containsKey(key) || uploaded >= 8) continue;
                LodTile tile = available.get(key);
                int slot = allocate(protectedKeys);
                // Every slot is protected, so nothing can be evicted and the remaining missing
                // tiles wait.
                if (slot < 0) break;
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
                // Set explicitly so the upload does not depend on a value left by earlier code; a
                // row of 9 RGBA ints is 144 bytes, already 4-aligned.
                GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
                // Writes one 9x9 layer at index slot; each texel is four ints: height in eighths
                // of a block, biome id plus one shifted left 8 bits, grass color and water color.
                GL33C.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, slot, 9, 9, 1,
                        GL33C.GL_RGBA_INTEGER, GL33C.GL_INT, groundedNodes(mc, tile));
                slots.put(tile.key(), slot);
                uploaded++;
                uploads++;
                // Starts the one-second wait before this tile may be re-grounded.
                corrected.put(tile.key(), System.nanoTime());
            }
            uploadNanos += System.nanoTime() - begin;
            // Planned a second time so tiles uploaded above can be drawn this same frame; keys
            // with no tile in available are dropped.
            List<LodTile> visible = LodPlanner.plan(camera.x, camera.z, radius, slots.keySet()).visible().stream()
                    .map(available::get).filter(Objects::nonNull).toList();
            // At most two re-groundings per frame, only for tiles 128 wide or smaller whose
            // squared distance is under 16384 (128 squared) and whose last correction is over a
            // second old.
            int refreshed = 0;
            long now = System.nanoTime();
            // Re-ground a few nearby fine tiles per frame against the loaded chunks.
            for (LodTile tile : visible)
                if (refreshed < 2 && tile.key().width() <= 128
                        && tile.key().distanceSquared(camera.x, camera.z) < 16384.0
                        && now - corrected.getOrDefault(tile.key(), 0L) > 1_000_000_000L) {
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                    GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
                    // slots.get also marks the tile recently used.
                    GL33C.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, slots.get(tile.key()), 9, 9, 1,
                            GL33C.GL_RGBA_INTEGER, GL33C.GL_INT, groundedNodes(mc, tile));
                    corrected.put(tile.key(), now);
                    refreshed++;
                }

            // Same near plane as the game's projection, but with the far plane pushed out to the LOD radius.
            Matrix4f projection = new Matrix4f(event.getProjectionMatrix());
            // With an OpenGL perspective matrix m22 = -(f+n)/(f-n) and m32 = -2fn/(f-n), so m22-1
            // = -2f/(f-n) and m32/(m22-1) = n, recovering the game's near plane.
            float near = projection.m32() / (projection.m22() - 1);
            // For example radius 1024 gives a far plane 3072 away; the next line rebuilds both
            // depth terms from near and this far.
            float far = radius * 3f;
            projection.m22(-(far + near) / (far - near)).m32(-2 * far * near / (far - near));
            Matrix4f view = new Matrix4f(event.getModelViewMatrix());
            // Built from the widened projection so tiles beyond the game's own far plane are not
            // culled.
            Frustum frustum = new Frustum(view, projection);
            frustum.prepare(camera.x, camera.y, camera.z);
            // Eight floats per tile, read by the shader as two RGBA32F texels; sized for every
            // visible tile even though culling may drop some.
            FloatBuffer data = BufferUtils.createFloatBuffer(visible.size() * 8);
            int count = 0;
            for (LodTile tile : visible) {
                Integer slot = slots.get(tile.key());
                if (slot == null) continue;
                Key k = tile.key();
                // Node heights are every fourth int (texel component 0), stored in eighths of a
                // block.
                int minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE;
                for (int i = 0; i < tile.nodes().length; i += 4) {
                    minimum = Math.min(minimum, tile.nodes()[i]);
                    maximum = Math.max(maximum, tile.nodes()[i]);
                }
                // Box heights divide by 8 to get blocks, reach 80 blocks below the lowest node or
                // down to sea level, and 1 above the top; e.g. heights 512..560 with sea level 63
                // give y from -16 to 71.
                if (!frustum.isVisible(new AABB(k.x(), Math.min(minimum / 8.0 - 80, tile.seaLevel()), k.z(),
                        k.x() + k.width(), Math.max(maximum / 8.0, tile.seaLevel()) + 1, k.z() + k.width())))
                    continue;
                // First texel: tile origin relative to the camera, kept small for float precision,
                // then width and array layer.
                data.put((float) (k.x() - camera.x)).put((float) (k.z() - camera.z)).put(k.width()).put(slot);
                // Second texel: sea level relative to camera height and the origin wrapped into
                // 0..1023 by floorMod, which stays non-negative for negative coordinates, plus
                // padding.
                data.put((float) (tile.seaLevel() - camera.y)).put(Math.floorMod(k.x(), 1024)).put(Math.floorMod(k.z(), 1024)).put(0);
                count++;
            }
            // No tile survived culling; nothing is drawn and State restores the GL state.
            if (count == 0) return;
            // Limits the upload to the count*8 floats actually written.
            data.flip();
            GL33C.glBindBuffer(GL31.GL_TEXTURE_BUFFER, parameters);
            GL33C.glBufferData(GL31.GL_TEXTURE_BUFFER, data, GL33C.GL_STREAM_DRAW);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            GL33C.glBindTexture(GL31.GL_TEXTURE_BUFFER, parameterTexture);
            // Re-attaches the buffer after glBufferData gave it new storage this frame.
            GL33C.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, parameters);
            // Copies the main depth buffer into copyDepth so the composite can sample native depth
            // while drawing into the main target; the blit requires the matching format resize
            // chose.
            GL33C.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL33C.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, copyFbo);
            GL33C.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL33C.GL_DEPTH_BUFFER_BIT, GL33C.GL_NEAREST);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            // The offscreen target is cleared to transparent black and far depth, so pixels with
            // no tile add nothing in the composite.
            GL33C.glViewport(0, 0, width, height);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glColorMask(true, true, true, true);
            GL33C.glDepthMask(true);
            GL33C.glClearColor(0, 0, 0, 0);
            GL33C.glClearDepth(1);
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            GL33C.glDepthFunc(GL33C.GL_LESS);
            GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glDisable(GL33C.GL_BLEND);
            // The terrain draws use no vertex attributes; the shader builds geometry from the
            // vertex and instance index, with one instance per packed tile.
            GL33C.glUseProgram(terrain);
            GL33C.glBindVertexArray(vao);
            matrix(terrain, "uProjection", projection);
            matrix(terrain, "uView", view);
            GL33C.glUniform1f(location(terrain, "uCameraY"), (float) camera.y);
            GL33C.glUniform1f(location(terrain, "uRadius"), radius);
            // uNear is 0 under geostep.lod.verifyOnly, else render distance times 8 clamped to
            // 24..64: 6 chunks gives 48, 12 gives 64, 2 gives 24.
            GL33C.glUniform1f(location(terrain, "uNear"),
                    Boolean.getBoolean("geostep.lod.verifyOnly") ? 0f : Math.clamp(mc.options.getEffectiveRenderDistance() * 8, 24, 64));
            Vec3 sky = mc.level.getSkyColor(camera, event.getPartialTick().getGameTimeDeltaPartialTick(false));
            GL33C.glUniform3f(location(terrain, "uSky"), (float) sky.x, (float) sky.y, (float) sky.z);
            float daylight = mc.level.getSkyDarken(event.getPartialTick().getGameTimeDeltaPartialTick(false));
            // Floors the light at 0.18 so tiles never go fully dark.
            GL33C.glUniform1f(location(terrain, "uLight"), Math.max(.18f, daylight));
            // Sampler units: 0 is the node array, 1 the parameter buffer, 3 the block atlas.
            GL33C.glUniform1i(location(terrain, "uNodes"), 0);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
            GL33C.glUniform1i(location(terrain, "uTiles"), 1);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE3);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D,
                    mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS).getId());
            GL33C.glUniform1i(location(terrain, "uAtlas"), 3);
            // Eleven vec4 entries of (u0, v0, width, height), indexed by position in the name list
            // from init.
            GL33C.glUniform4fv(location(terrain, "uUV"), uv);
            long drawStart = System.nanoTime();
            GL33C.glUniform1i(location(terrain, "uMode"), 0);
            // Passes 0 and 2 draw opaque with depth writes first; pass 1 is drawn last with
            // blending so it composes over them.
            GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLES, 0, 18_432, count);
            GL33C.glUniform1i(location(terrain, "uMode"), 2);
            GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLES, 0, 768, count);
            GL33C.glEnable(GL33C.GL_BLEND);
            // Color blends by source alpha, while alpha accumulates as src + dst*(1-srcAlpha).
            GL33C.glBlendEquationSeparate(GL33C.GL_FUNC_ADD, GL33C.GL_FUNC_ADD);
            GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE,
                    GL33C.GL_ONE_MINUS_SRC_ALPHA);
            GL33C.glUniform1i(location(terrain, "uMode"), 1);
            GL33C.glDrawArraysInstanced(GL33C.GL_TRIANGLES, 0, 6_144, count);

            // Composite the offscreen LOD image onto the main target behind the native terrain.
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target.frameBufferId);
            GL33C.glViewport(0, 0, width, height);
            // The composite neither tests nor writes depth, so the main depth buffer is left as
            // the game drew it.
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDepthMask(false);
            GL33C.glEnable(GL33C.GL_BLEND);
            GL33C.glBlendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE,
                    GL33C.GL_ONE_MINUS_SRC_ALPHA);
            GL33C.glUseProgram(composite);
            // The offscreen color, offscreen depth and native depth copy go to units 0, 1 and 2.
            bind(composite, "uColor", 0, color);
            bind(composite, "uDepth", 1, depth);
            bind(composite, "uNativeDepth", 2, copyDepth);
            // Inverse of the game's own projection times view, not the widened one, matching the
            // depth values in copyDepth.
            matrix(composite, "uNativeInverse",
                    new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix()).invert());
            // Render distance in chunks times 16 blocks per chunk.
            GL33C.glUniform1f(location(composite, "uNativeRange"), mc.options.getEffectiveRenderDistance() * 16f);
            GL33C.glUniform1i(location(composite, "uIgnoreMask"),
                    Boolean.getBoolean("geostep.lod.verifyOnly") ? 1 : 0);
            // Three vertices with no attribute data, using the VAO still bound from the terrain
            // draws.
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            // The end stamp is written only when this frame wrote the start stamp; frames that
            // returned at zero tiles leave the entry not pending, so the start is simply
            // rewritten.
            if (timestamps != null && !timestampPending[timerCursor]) {
                GL33C.glQueryCounter(timestamps[timerCursor * 2 + 1], GL33C.GL_TIMESTAMP);
                timestampPending[timerCursor] = true;
                // Advances around the eight-entry ring, letting up to eight query pairs be in
                // flight.
                timerCursor = (timerCursor + 1) % timestampPending.length;
            }
            drawNanos += System.nanoTime() - drawStart;
            frames++; lastDrawn = count;
        }
        // Reached only after a full draw, since the returns above leave the method, so frameNanos
        // averages over the same frames counted in frames.
        frameNanos += System.nanoTime() - frameStart;
    }

    /**
     * Returns a copy of the tile's nodes, leaving the tile unchanged, with biome colors refreshed
     * and heights replaced from loaded chunks where one exists.
     */
    private static int[] groundedNodes(Minecraft mc, LodTile tile) {
        int[] data = tile.nodes().clone();
        Key key = tile.key();
        for (int z = 0; z < 9; z++)
            for (int x = 0; x < 9; x++) {
                // Node x maps to key.x + x*width/8, multiplied before dividing; width 64 puts node
                // 8 at key.x + 64, the neighbouring tile's first edge.
                int wx = key.x() + x * key.width() / 8;
                int wz = key.z() + z * key.width() / 8;
                int index = (z * 9 + x) * 4;
                // The upper bits hold biome id plus one; the low 8 bits are not read here.
                int biomeId = (data[index + 1] >>> 8) - 1;
                var biome = mc.level.registryAccess().registryOrThrow(Registries.BIOME).byId(biomeId);
                if (biome != null) {
                    data[index + 2] = biome.getGrassColor(wx, wz);
                    data[index + 3] = biome.getWaterColor();
                }
                // Passes false for loading, so only chunks already at FULL status are used;
                // otherwise the node keeps the tile's stored height.
                LevelChunk chunk = mc.level.getChunkSource().getChunk(wx >> 4, wz >> 4, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, wx & 15, wz & 15);
                // One mutable position is reused for every block lookup in the scan.
                BlockPos.MutableBlockPos position = new BlockPos.MutableBlockPos();
                // Scans down from the motion-blocking heightmap top at most 64 blocks, never below
                // the world's minimum build height, stopping at the first block TerrainSmoothing
                // assigns a material.
                for (int y = top; y >= Math.max(mc.level.getMinBuildHeight(), top - 64); y--) {
                    BlockState state = chunk.getBlockState(position.set(wx, y, wz));
                    String material = TerrainSmoothing.material(state);
                    if (material != null) {
                        int layers = state.getBlock() instanceof TerrainLayerBlock
                                ? state.getValue(TerrainLayerBlock.LAYERS) : 8;
                        // Height in eighths: a full block at y=70 gives 568 (top at 71), a layer
                        // block with 3 layers at y=70 gives 563 (70.375); with no material found
                        // the stored height stays.
                        data[index] = y * 8 + layers;
                        break;
                    }
                }
            }
        return data;
    }

    /**
     * Returns a free layer index, or evicts the least recently used unprotected tile and reuses
     * its layer, or returns -1 when every resident tile is protected.
     */
    private int allocate(Set<Key> protectedKeys) {
        if (slots.size() < capacity) {
            // Layer indices in slots are distinct, so when fewer than capacity are in use the
            // lowest unused index is always found.
            HashSet<Integer> used = new HashSet<>(slots.values());
            for (int i = 0; i < capacity; i++) if (!used.contains(i)) return i;
        }
        // Evict the least recently used slot that is not protected.
        var iterator = slots.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (protectedKeys.contains(entry.getKey())) continue;
            int result = entry.getValue();
            // Drops the timestamp too so the two maps keep the same keys.
            corrected.remove(entry.getKey());
            iterator.remove();
            return result;
        }
        return -1;
    }

    private void init(Minecraft mc) throws IOException {
        terrain = program("terrain");
        composite = program("composite");
        vao = GL33C.glGenVertexArrays();
        // Capped at the driver's layer limit; each layer holds one tile.
        capacity = Math.min(512, GL33C.glGetInteger(GL33C.GL_MAX_ARRAY_TEXTURE_LAYERS));
        array = GL33C.glGenTextures();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
        // Storage only, with no data; a layer has defined contents only after a tile is uploaded
        // into it.
        GL33C.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA32I, 9, 9, capacity, 0,
                GL33C.GL_RGBA_INTEGER, GL33C.GL_INT, (ByteBuffer) null);
        // Integer textures are incomplete with linear or mipmap filtering, so both filters must be
        // NEAREST.
        GL33C.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        parameters = GL33C.glGenBuffers();
        parameterTexture = GL33C.glGenTextures();
        String[] names = {"grass_block_top", "sand", "gravel", "stone", "snow", "red_sand",
                "terracotta", "mud", "dirt", "grass_block_side", "grass_block_side_overlay"};
        uv = new float[names.length * 4];
        for (int i = 0; i < names.length; i++) {
            TextureAtlasSprite sprite = mc.getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
                    .apply(ResourceLocation.withDefaultNamespace("block/" + names[i]));
            // Stores origin and extent rather than the far corner.
            uv[i * 4] = sprite.getU0();
            uv[i * 4 + 1] = sprite.getV0();
            uv[i * 4 + 2] = sprite.getU1() - sprite.getU0();
            uv[i * 4 + 3] = sprite.getV1() - sprite.getV0();
        }
        // Under the verify property, runs the height check once and creates the timestamp queries
        // used by render.
        if (Boolean.getBoolean("geostep.lod.verify")) {
            verifyFractionalHeights();
            timestamps = new int[timestampPending.length * 2];
            for (int i = 0; i < timestamps.length; i++) timestamps[i] = GL33C.glGenQueries();
        }
    }

    // Checks via transform feedback that every layer height 1..8 survives the trip through the terrain shader.
    private void verifyFractionalHeights() {
        // Saves the current transform feedback bindings and rasterizer discard state and restores
        // them in finally, including after a failed check.
        int capture = GL33C.glGenBuffers();
        int old = GL33C.glGetInteger(GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING);
        int oldIndexed = GL33C.glGetIntegeri(
                GL30.GL_TRANSFORM_FEEDBACK_BUFFER_BINDING, 0);
        boolean discard = GL33C.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
        try {
            GL33C.glUseProgram(terrain);
            GL33C.glBindVertexArray(vao);
            matrix(terrain, "uProjection", new Matrix4f());
            matrix(terrain, "uView", new Matrix4f());
            GL33C.glUniform1f(location(terrain, "uCameraY"), 0);
            GL33C.glUniform1i(location(terrain, "uMode"), 0);
            GL33C.glUniform1i(location(terrain, "uNodes"), 0);
            GL33C.glUniform1i(location(terrain, "uTiles"), 1);
            GL33C.glUniform1i(location(terrain, "uAtlas"), 3);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE1);
            GL33C.glBindTexture(GL31.GL_TEXTURE_BUFFER, parameterTexture);
            GL33C.glBindBuffer(GL31.GL_TEXTURE_BUFFER, parameters);
            // One tile at camera offset 0,0, width 64, layer 0 and sea level 63, in the
            // eight-float layout render packs.
            GL33C.glBufferData(GL31.GL_TEXTURE_BUFFER,
                    new float[] {0, 0, 64, 0, 63, 0, 0, 0}, GL33C.GL_STREAM_DRAW);
            GL33C.glTexBuffer(GL31.GL_TEXTURE_BUFFER, GL30.GL_RGBA32F, parameters);
            GL33C.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, capture);
            // Room for the three floats of the captured vPosition.
            GL33C.glBufferData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 12, GL33C.GL_STREAM_READ);
            GL33C.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, capture);
            // Rasterizer discard makes the captured point draw nothing on screen.
            GL33C.glEnable(GL33C.GL_RASTERIZER_DISCARD);
            for (int n = 1; n <= 8; n++) {
                int[] data = new int[9 * 9 * 4];
                // Every node of layer 0 gets height n eighths, so the captured y must equal n/8
                // with identity matrices and camera height 0.
                for (int i = 0; i < data.length; i += 4) data[i] = n;
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
                GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, array);
                GL33C.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, 0, 0, 0, 9, 9, 1,
                        GL33C.GL_RGBA_INTEGER, GL33C.GL_INT, data);
                GL33C.glBeginTransformFeedback(GL33C.GL_POINTS);
                GL33C.glDrawArraysInstanced(GL33C.GL_POINTS, 0, 1, 1);
                GL33C.glEndTransformFeedback();
                float[] point = new float[3];
                GL33C.glGetBufferSubData(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, point);
                // Any layer count off by more than 1e-5 blocks fails initialization with the
                // captured value.
                if (Math.abs(point[1] - n / 8f) > 1.0e-5f)
                    throw new IllegalStateException("GPU lost layer height " + n + ": " + point[1]);
            }
            LoggerFactory.getLogger("GeostepLOD")
                    .info("PREVIEW_GPU_HEIGHTS all8Layers=true transformFeedback=true");
        } finally {
            if (!discard) GL33C.glDisable(GL30.GL_RASTERIZER_DISCARD);
            GL33C.glBindBufferBase(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, 0, oldIndexed);
            GL33C.glBindBuffer(GL30.GL_TRANSFORM_FEEDBACK_BUFFER, old);
            GL33C.glDeleteBuffers(capture);
        }
    }

    /**
     * Width starts at 0 and freeTargets resets it, so the first call and the first call after
     * close always build targets.
     */
    private void resize(int w, int h, int format) {
        if (width == w && height == h && nativeDepthFormat == format) return;
        freeTargets();
        width = w; height = h; nativeDepthFormat = format;
        color = texture(GL33C.GL_RGBA8, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
        depth = texture(GL33C.GL_DEPTH_COMPONENT32F, w, h, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT);
        fbo = GL33C.glGenFramebuffers();
        // Binding GL_FRAMEBUFFER changes both read and draw bindings; State restores them after
        // render.
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                GL33C.GL_TEXTURE_2D, color, 0);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_TEXTURE_2D, depth, 0);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete preview framebuffer");
        // The depth copy must match the main target's depth format for the blit to succeed.
        boolean stencil = format == GL30.GL_DEPTH32F_STENCIL8 || format == GL30.GL_DEPTH24_STENCIL8;
        // Stencil-bearing depth formats need the DEPTH_STENCIL format with their packed type; any
        // other format is created as plain depth with FLOAT data.
        copyDepth = texture(format, w, h, stencil ? GL30.GL_DEPTH_STENCIL : GL33C.GL_DEPTH_COMPONENT,
                stencil ? (format == GL30.GL_DEPTH32F_STENCIL8 ? GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV
                        : GL30.GL_UNSIGNED_INT_24_8) : GL33C.GL_FLOAT);
        copyFbo = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, copyFbo);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_TEXTURE_2D, copyDepth, 0);
        // The copy framebuffer has no color attachment, so draw and read buffers are set to none
        // to keep it complete.
        GL33C.glDrawBuffer(GL33C.GL_NONE);
        GL33C.glReadBuffer(GL33C.GL_NONE);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete preview depth framebuffer");
    }

    /**
     * Binds on whatever texture unit is active at the time, leaving it bound there.
     */
    private static int texture(int internal, int w, int h, int format, int type) {
        int id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internal, w, h, 0, format, type, (ByteBuffer) null);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        return id;
    }

    private static int program(String name) throws IOException {
        int program = GL33C.glCreateProgram(), vertex = 0, fragment = 0;
        try {
            vertex = shader(name + ".vert", GL33C.GL_VERTEX_SHADER);
            fragment = shader(name + ".frag", GL33C.GL_FRAGMENT_SHADER);
            GL33C.glAttachShader(program, vertex);
            GL33C.glAttachShader(program, fragment);
            // Transform feedback varyings must be declared before linking to take effect.
            if (name.equals("terrain") && Boolean.getBoolean("geostep.lod.verify"))
                GL33C.glTransformFeedbackVaryings(program, new String[] {"vPosition"},
                        GL30.GL_INTERLEAVED_ATTRIBS);
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0)
                throw new IOException(GL33C.glGetProgramInfoLog(program));
            return program;
        } catch (Exception failure) {
            // On any failure the program is deleted and the same exception rethrown.
            GL33C.glDeleteProgram(program);
            throw failure;
        } finally {
            // Shaders are deleted in every case; ones attached to a linked program stay in use
            // until the program is deleted.
            if (vertex != 0) GL33C.glDeleteShader(vertex);
            if (fragment != 0) GL33C.glDeleteShader(fragment);
        }
    }

    private static int shader(String name, int type) throws IOException {
        // Source is read from the verdantlayers namespace under shaders/lod/, decoded as UTF-8.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("verdantlayers", "shaders/lod/" + name);
        String source;
        try (InputStream input = Minecraft.getInstance().getResourceManager().open(id)) {
            source = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        int shader = GL33C.glCreateShader(type);
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == 0) {
            String log = GL33C.glGetShaderInfoLog(shader);
            // The shader is deleted before throwing so a compile failure leaves no GL object
            // behind.
            GL33C.glDeleteShader(shader);
            throw new IOException(name + ": " + log);
        }
        return shader;
    }

    private static int location(int program, String key) {
        // Returns -1 for uniforms missing or optimized out of the program; glUniform calls ignore
        // location -1.
        return GL33C.glGetUniformLocation(program, key);
    }

    private static void matrix(int program, String key, Matrix4f value) {
        FloatBuffer buffer = BufferUtils.createFloatBuffer(16);
        // JOML writes the matrix column-major, so it is uploaded with transpose false.
        value.get(buffer);
        GL33C.glUniformMatrix4fv(location(program, key), false, buffer);
    }

    private static void bind(int program, String key, int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glUniform1i(location(program, key), unit);
    }

    private void freeTargets() {
        if (fbo != 0) GL33C.glDeleteFramebuffers(fbo);
        if (copyFbo != 0) GL33C.glDeleteFramebuffers(copyFbo);
        for (int id : new int[] {color, depth, copyDepth}) if (id != 0) GL33C.glDeleteTextures(id);
        // nativeDepthFormat is kept, but zero width alone forces resize to rebuild.
        copyDepth = 0; depth = 0; color = 0; copyFbo = 0; fbo = 0; height = 0; width = 0;
    }

    @Override public void close() {
        // Nothing to release if render never initialized.
        if (terrain == 0) return;
        try (State ignored = new State()) {
            freeTargets();
            GL33C.glDeleteProgram(terrain);
            GL33C.glDeleteProgram(composite);
            GL33C.glDeleteVertexArrays(vao);
            GL33C.glDeleteBuffers(parameters);
            for (int id : new int[] {array, parameterTexture}) GL33C.glDeleteTextures(id);
            if (timestamps != null) {
                for (int id : timestamps) GL33C.glDeleteQueries(id);
                timestamps = null;
                Arrays.fill(timestampPending, false);
            }
            parameterTexture = 0; parameters = 0; array = 0; vao = 0; composite = 0; terrain = 0;
            // Slot contents died with the texture array, so the maps are cleared; terrain being 0
            // makes the next render run init again.
            slots.clear(); corrected.clear();
        }
    }

    String statistics() {
        // Averages divide by counted frames or GPU samples and return 0.0 before any sample;
        // uploadMs is a running total, not an average.
        return "frames=" + frames + " drawnTiles=" + lastDrawn + " uploaded=" + uploads
                + " avgSubmitMs=" + (frames == 0 ? 0.0 : drawNanos / 1_000_000.0 / frames)
                + " avgCpuFrameMs=" + (frames == 0 ? 0.0 : frameNanos / 1_000_000.0 / frames)
                + " avgGpuMs=" + (gpuSamples == 0 ? 0.0 : gpuNanos / 1_000_000.0 / gpuSamples)
                + " uploadMs=" + uploadNanos / 1_000_000.0;
    }

    // Snapshot of the GL state touched here, restored on close so the game's renderer is unaffected.
    private static final class State implements AutoCloseable {
        /**
         * Field initializers run in declaration order before the constructor body, capturing the
         * state before render changes anything.
         */
        final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        final int vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        final int active = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        final int read = GL33C.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL33C.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        final int buffer = GL33C.glGetInteger(GL33C.GL_TEXTURE_BUFFER);
        final int depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
        final int src = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
        final int dst = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        final int srcA = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
        final int dstA = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        final int equation = GL33C.glGetInteger(GL33C.GL_BLEND_EQUATION_RGB);
        final int equationAlpha = GL33C.glGetInteger(GL30.GL_BLEND_EQUATION_ALPHA);
        final boolean depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
        final boolean cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
        final boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        final boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        final boolean write = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        final int unpack = GL33C.glGetInteger(GL33C.GL_UNPACK_ALIGNMENT);
        /**
         * Per-unit bindings are saved only for units 0 to 3, the units used in this class.
         */
        final int[] viewport = new int[4], textures = new int[4], arrays = new int[4], buffers = new int[4];
        final ByteBuffer colors = BufferUtils.createByteBuffer(4);
        final float[] clear = new float[4]; final double clearDepth = GL33C.glGetDouble(GL33C.GL_DEPTH_CLEAR_VALUE);

        /**
         * Visits each of units 0 to 3 to read its bindings, then re-activates the unit that was
         * active.
         */
        State() { GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport); GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, colors);
            GL33C.glGetFloatv(GL33C.GL_COLOR_CLEAR_VALUE, clear);
            for (int i = 0; i < 4; i++) { GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
                textures[i] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
                arrays[i] = GL33C.glGetInteger(GL30.GL_TEXTURE_BINDING_2D_ARRAY);
                buffers[i] = GL33C.glGetInteger(GL31.GL_TEXTURE_BINDING_BUFFER); }
            GL33C.glActiveTexture(active); }

        /**
         * Rebinds every unit's textures before re-activating the saved unit, so the final active
         * unit matches the snapshot.
         */
        @Override public void close() {
            GL33C.glUseProgram(program); GL33C.glBindVertexArray(vao);
            GL33C.glBindBuffer(GL31.GL_TEXTURE_BUFFER, buffer);
            for (int i = 0; i < 4; i++) { GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[i]);
                GL33C.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrays[i]);
                GL33C.glBindTexture(GL31.GL_TEXTURE_BUFFER, buffers[i]); }
            GL33C.glActiveTexture(active);
            GL33C.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
            GL33C.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
            GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            enable(GL33C.GL_DEPTH_TEST, depth); enable(GL33C.GL_CULL_FACE, cull);
            enable(GL33C.GL_BLEND, blend); enable(GL33C.GL_SCISSOR_TEST, scissor);
            GL33C.glDepthFunc(depthFunc); GL33C.glDepthMask(write);
            GL33C.glBlendEquationSeparate(equation, equationAlpha);
            GL33C.glBlendFuncSeparate(src, dst, srcA, dstA);
            GL33C.glColorMask(colors.get(0) != 0, colors.get(1) != 0, colors.get(2) != 0, colors.get(3) != 0);
            GL33C.glClearColor(clear[0], clear[1], clear[2], clear[3]); GL33C.glClearDepth(clearDepth);
            GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, unpack); }
        private static void enable(int state, boolean value) {
            if (value) GL33C.glEnable(state); else GL33C.glDisable(state); }
    }
}
