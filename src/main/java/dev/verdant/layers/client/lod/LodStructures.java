/*
 * Meshes one voxel chunk into caller-supplied buffers and returns how many quads it wrote. append
 * walks every block in a Y range, optionally narrowed by a LodSurfaceWindow, and asks the block's
 * baked model for quads per render layer, culling faces through the VoxelView. Animated entity
 * blocks that yield no quads get substitute boxes built from another block's model. emit turns
 * each quad into four vertices with light, tint, normals and texture coordinates, picking the
 * target buffer from render type, sprite material and the scene flag.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.vertex.BufferBuilder;

import dev.verdant.layers.TerrainLayerBlock;
import dev.verdant.layers.lod.VoxelChunk;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

final class LodStructures {
    static int append(VoxelChunk source, VoxelView view, boolean sceneBuffers,
                      Function<LodMaterial.Surface, BufferBuilder> buffers,
                      LodSurfaceWindow surface) {
        int count = 0;
        Minecraft mc = Minecraft.getInstance();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos neighbor = new BlockPos.MutableBlockPos();
        RandomSource random = RandomSource.create(0L);
        // With a surface window the Y range shrinks to the window's bounds; without one the whole
        // chunk height is meshed.
        int low = surface == null ? source.minY() : surface.minY();
        int high = surface == null ? source.minY() + source.height() : surface.maxY();
        for (int y = low; y < high; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    // Blocks below the column floor are skipped, so with a window only a shell
                    // near the ground is meshed; stride 1 uses just the column's own floor.
                    if (surface != null && y < surface.floor(x, z, 1)) continue;
                    int encoded = source.state(x, y, z);
                    // An encoded id of 0 means an empty cell.
                    if (encoded == 0) continue;
                    BlockState state = Block.stateById(encoded);
                    // Only states that LodBlocks.model accepts are meshed here; every other state
                    // is skipped.
                    if (!LodBlocks.model(source, x, y, z, state)) continue;
                    // The cursor is a world position; the view maps it back to chunk-local cells.
                    cursor.set(view.originX + x, y, view.originZ + z);
                    BakedModel model = mc.getBlockRenderer().getBlockModel(state);
                    ModelData data = model.getModelData(view, cursor, state, ModelData.EMPTY);
                    // The seed is reset to the position's seed before getRenderTypes and before
                    // every getQuads call, so randomized models pick the same variant at this
                    // position on each call.
                    random.setSeed(state.getSeed(cursor));
                    ChunkRenderTypeSet set = model.getRenderTypes(state, random, data);
                    boolean emitted = false;
                    for (RenderType layer : set.asList()) {
                        // Only translucent and solid keep their own buffer; any other layer is
                        // written to the cutout mipped buffer.
                        RenderType type = layer == RenderType.translucent() ? RenderType.translucent()
                                : layer == RenderType.solid() ? RenderType.solid() : RenderType.cutoutMipped();
                        for (Direction direction : Direction.values()) {
                            // With a surface window, downward faces on the chunk's lowest row are
                            // dropped.
                            if (surface != null && y == source.minY() && direction == Direction.DOWN) continue;
                            neighbor.setWithOffset(cursor, direction);
                            // The culling check reads the neighbour through the view, where
                            // positions outside its window read as air, so faces at that edge are
                            // kept.
                            if (Block.shouldRenderFace(state, view, cursor, direction, neighbor)) {
                                random.setSeed(state.getSeed(cursor));
                                // Quads are requested for the model's own layer, while the mapped
                                // type only chooses the buffer.
                                List<BakedQuad> quads = model.getQuads(state, direction, random, data, layer);
                                emitted |= !quads.isEmpty();
                                for (BakedQuad quad : quads) {
                                    emit(buffers, view, cursor, state, quad, type, sceneBuffers,
                                            x, y - source.minY(), z);
                                    count++;
                                }
                            }
                        }
                        random.setSeed(state.getSeed(cursor));
                        // A null direction returns the quads that are never culled.
                        List<BakedQuad> quads = model.getQuads(state, null, random, data, layer);
                        emitted |= !quads.isEmpty();
                        for (BakedQuad quad : quads) {
                            emit(buffers, view, cursor, state, quad, type, sceneBuffers,
                                    x, y - source.minY(), z);
                            count++;
                        }
                    }
                    // This fallback runs only when no layer produced any quad for an animated
                    // entity block.
                    if (!emitted && state.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED) {
                        // Ender chests borrow obsidian, bells borrow gold block, and every other
                        // block borrows oak planks.
                        Block base = state.getBlock() instanceof EnderChestBlock
                                ? Blocks.OBSIDIAN
                                : state.getBlock() instanceof BellBlock
                                ? Blocks.GOLD_BLOCK : Blocks.OAK_PLANKS;
                        BlockState baseState = base.defaultBlockState();
                        BakedModel baseModel = mc.getBlockRenderer().getBlockModel(baseState);
                        VoxelShape shape = state.getShape(view, cursor);
                        // An empty collision shape is replaced by one full cube so the block still
                        // shows.
                        List<AABB> boxes = shape.isEmpty()
                                ? List.of(new AABB(0, 0, 0, 1, 1, 1)) : shape.toAabbs();
                        for (AABB box : boxes) {
                            for (Direction direction : Direction.values()) {
                                for (BakedQuad quad : baseModel.getQuads(baseState, direction,
                                        RandomSource.create(0L), ModelData.EMPTY, null)) {
                                    // The vertex array is cloned so the borrowed model's own quad
                                    // data is left unchanged.
                                    int[] vertices = quad.getVertices().clone();
                                    // The stride is the ints per vertex; the first three ints hold
                                    // the position as float bits.
                                    int stride = vertices.length / 4;
                                    for (int vertex = 0; vertex < 4; vertex++) {
                                        for (int axis = 0; axis < 3; axis++) {
                                            double minimum = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
                                            double maximum = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
                                            // Each coordinate is scaled from the unit cube into
                                            // the box; e.g. box Y 0 to 0.875 maps a vertex Y of 1
                                            // to 0.875.
                                            vertices[vertex * stride + axis] = Float.floatToRawIntBits((float)
                                                    (minimum + Float.intBitsToFloat(vertices[vertex * stride + axis])
                                                            * (maximum - minimum)));
                                        }
                                    }
                                    // A tint index of -1 leaves the substitute quad untinted, and
                                    // it always goes to the solid buffer.
                                    emit(buffers, view, cursor, state, new BakedQuad(vertices, -1,
                                            direction, quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion()),
                                            RenderType.solid(), sceneBuffers, x, y - source.minY(), z);
                                    count++;
                                }
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    private static void emit(Function<LodMaterial.Surface, BufferBuilder> buffers, VoxelView view,
                             BlockPos position, BlockState state, BakedQuad quad, RenderType type,
                             boolean sceneBuffers, int x, int y, int z) {
        LodMaterial material = LodMaterial.of(quad.getSprite());
        // A Surface key selects the buffer, so quads sharing render type, material and scene flag
        // share one buffer.
        BufferBuilder buffer = buffers.apply(new LodMaterial.Surface(type, material, sceneBuffers));
        // Light is returned per vertex and indexed 0 to 3 in the loop below.
        LodLighting.Light[] light = LodLighting.model(view, state, position, quad);
        int tint = quad.isTinted()
                ? Minecraft.getInstance().getBlockColors().getColor(state, view,
                position, quad.getTintIndex()) : 0xffffff;
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        TextureAtlasSprite sprite = quad.getSprite();
        boolean irisShaderBlocks = ModList.get().isLoaded("iris");
        // begin and end wrap the quad's four vertices; this call passes chunk-local X and Z but
        // the world Y of the block.
        if (irisShaderBlocks) LodIrisBridge.begin(buffer, state, x, position.getY(), z, false);
        // When this is true, shading darkens alpha instead of the RGB channels.
        boolean separateAo = sceneBuffers && irisShaderBlocks && LodIrisBridge.separateAo();
        for (int vertex = 0; vertex < 4; vertex++) {
            int offset = vertex * stride;
            // Going by the channel use below, this int holds red in its low byte, then green, then
            // blue, with alpha in the top byte.
            int color = vertices[offset + 3];
            float px = Float.intBitsToFloat(vertices[offset]);
            float py = Float.intBitsToFloat(vertices[offset + 1]);
            float pz = Float.intBitsToFloat(vertices[offset + 2]);
            // Lower the bottom vertices of a log standing on a partial terrain layer
            // so they meet the layer's top.
            BlockState support = view.getBlockState(position.below());
            if (state.is(BlockTags.LOGS)
                    && support.getBlock() instanceof TerrainLayerBlock
                    && support.getValue(TerrainLayerBlock.LAYERS) < 8
                    && py < 0.0001f) {
                // e.g. five layers lower the bottom vertices by 1 minus 5/8, which is 0.375,
                // putting them at -0.375.
                py -= 1f - support.getValue(TerrainLayerBlock.LAYERS) / 8f;
            }
            float rawU = Float.intBitsToFloat(vertices[offset + 4]);
            float rawV = Float.intBitsToFloat(vertices[offset + 5]);
            float u = rawU;
            float v = rawV;
            // Outside scene buffers the UVs are rescaled to 0 to 1 within the sprite; e.g. u0
            // 0.25, u1 0.5 and raw U 0.375 give 0.5.
            if (!sceneBuffers) {
                u = (rawU - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
                v = (rawV - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
            }
            int packedNormal = vertices[offset + 7];
            // The normal is packed as three signed bytes, and dividing by 127 maps each back to
            // about -1 through 1.
            float nx = (byte) packedNormal / 127f;
            float ny = (byte) (packedNormal >> 8) / 127f;
            float nz = (byte) (packedNormal >> 16) / 127f;
            // A zero normal falls back to the quad's face direction.
            if (nx == 0f && ny == 0f && nz == 0f) {
                nx = quad.getDirection().getStepX();
                ny = quad.getDirection().getStepY();
                nz = quad.getDirection().getStepZ();
            }
            float shade = separateAo ? 1f : light[vertex].shade();
            // e.g. alpha 255 with shade 0.8 gives 204 when AO is separate.
            int alpha = separateAo ? Math.round((color >>> 24) * light[vertex].shade()) : color >>> 24;
            // The low 16 bits go to the first UV2 component and the high 16 bits to the second.
            int packedLight = light[vertex].packed();
            // The vertex is placed at the chunk-local block offset plus the quad's position within
            // the block.
            buffer.addVertex(x + px, y + py, z + pz)
                    .setColor(Math.round((tint >> 16 & 255) * (color & 255) / 255f * shade),
                            Math.round((tint >> 8 & 255) * (color >> 8 & 255) / 255f * shade),
                            Math.round((tint & 255) * (color >> 16 & 255) / 255f * shade), alpha)
                    .setUv(u, v)
                    .setUv2(packedLight & 65535, packedLight >>> 16)
                    .setNormal(nx, ny, nz);
        }
        if (irisShaderBlocks) LodIrisBridge.end(buffer);
    }
}
