/*
 * Holds one GPU copy of a set of LOD face meshes and draws it. When LodFaceProgram is supported,
 * the constructor packs all faces into a shader storage buffer and builds a vertex array whose
 * per-instance attributes are (face, tile) pairs, drawn as one quad per instance from a shared
 * six-index buffer. Without a face program at draw time it uses ordinary vertex buffers built
 * lazily from the same parts: a single one for the native shader, or one per material for the
 * plain face shader. close releases what was created.
 */
package dev.verdant.layers.client.lod;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.ShaderInstance;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL43;
import org.lwjgl.system.MemoryUtil;

final class LodFaceBuffer implements AutoCloseable {
    /**
     * Shared element buffer with the two triangles of one quad; the first buffer that needs it
     * creates it, and close leaves it alone.
     */
    private static int indices;
    private final List<LodFaceMesh.Part> parts;
    final VertexFormat format;
    /**
     * GPU size estimate: packed face data plus 8 bytes per instance id.
     */
    final long bytes;
    /**
     * Sum of each mesh's quad count; sizes the id buffer and is the instance count of the draw.
     */
    final int expandedQuads;
    private final int count;
    /**
     * GL names; 0 means not created or already deleted.
     */
    private int storage, identity, vao;
    private VertexBuffer fallback;
    private Map<LodMaterial, VertexBuffer> texturedFallback;

    LodFaceBuffer(VertexFormat format, List<LodFaceMesh.Part> parts) {
        this.format = format;
        this.parts = List.copyOf(parts);
        count = LodFaceMesh.totalFaces(parts);
        int length = LodFaceMesh.totalBytes(parts);
        expandedQuads = parts.stream().mapToInt(p -> p.mesh().quads).sum();
        bytes = length + expandedQuads * 8L;
        // Without face-program support only the sizes are kept; storage stays 0, so draw takes a
        // fallback.
        if (!LodFaceProgram.supported()) return;
        // Current bindings are saved so the finally block can restore them whether setup succeeds
        // or throws.
        int previousVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int array = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
        int ssbo = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        // Native memory outside the Java heap, freed in finally.
        ByteBuffer data = MemoryUtil.memAlloc(length).order(ByteOrder.nativeOrder());
        ByteBuffer ids = MemoryUtil.memAlloc(expandedQuads * 8).order(ByteOrder.nativeOrder());
        try {
            LodFaceMesh.join(parts, data);
            // One instance per tile of each face: (face index, tile index).
            for (int i = 0; i < count; i++) {
                // Face records are 32 bytes; the ints at offsets 20 and 24 multiply to the face's
                // tile count, e.g. 3 by 2 writes ids (i,0) through (i,5).
                int tiles = data.getInt(i * 32 + 20) * data.getInt(i * 32 + 24);
                for (int tile = 0; tile < tiles; tile++) ids.putInt(i).putInt(tile);
            }
            // Flip so the upload covers only the ids written.
            ids.flip();
            storage = GL15.glGenBuffers();
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, storage);
            GL15.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, data, GL15.GL_STATIC_DRAW);
            // The VAO is bound first so the id buffer, attribute layout and element buffer are
            // recorded in it.
            vao = GL30.glGenVertexArrays();
            GL30.glBindVertexArray(vao);
            identity = GL15.glGenBuffers();
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, identity);
            GL15.glBufferData(GL15.GL_ARRAY_BUFFER, ids, GL15.GL_STATIC_DRAW);
            for (int i = 0; i < 2; i++) {
                GL20.glEnableVertexAttribArray(i);
                // Attributes 0 and 1 read the face and tile ints as integers at an 8-byte stride,
                // advancing once per instance through divisor 1.
                GL30.glVertexAttribIPointer(i, 1, GL11.GL_UNSIGNED_INT, 8, i * 4L);
                GL33.glVertexAttribDivisor(i, 1);
            }
            if (indices == 0) {
                indices = GL15.glGenBuffers();
                GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indices);
                GL15.glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, new int[]{0, 1, 2, 2, 3, 0}, GL15.GL_STATIC_DRAW);
            } else GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, indices);
        } catch (Throwable error) {
            // Partially created GL objects are deleted before the error is rethrown.
            close(); throw error;
        } finally {
            MemoryUtil.memFree(data); MemoryUtil.memFree(ids);
            GL30.glBindVertexArray(previousVAO); GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, array);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, ssbo);
        }
    }

    /**
     * Returns true when drawn through the face program and false when a fallback was used; batch
     * is passed to the program's apply.
     */
    boolean draw(ShaderInstance nativeProgram, long batch) {
        // No program is looked up once storage is 0; get may also return null, and either case
        // falls back.
        LodFaceProgram program = storage == 0 ? null : LodFaceProgram.get(nativeProgram, format);
        if (program == null) {
            if (nativeProgram == VoxelScene.plainFaces) fallbackPlain(nativeProgram);
            else { fallback(); fallback.bind(); fallback.draw(); }
            return false;
        }
        // Program, VAO, generic and indexed storage bindings are saved so the finally restores the
        // state other renderers expect.
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        int oldVAO = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
        int generic = GL11.glGetInteger(GL43.GL_SHADER_STORAGE_BUFFER_BINDING);
        int binding = GL30.glGetIntegeri(GL43.GL_SHADER_STORAGE_BUFFER_BINDING, program.binding);
        try {
            program.apply(batch); GL30.glBindVertexArray(vao);
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, program.binding, storage);
            // Six indices per instance give one quad for each (face, tile) pair.
            GL31.glDrawElementsInstanced(GL11.GL_TRIANGLES, 6, GL11.GL_UNSIGNED_INT, 0, expandedQuads);
            return true;
        } finally {
            GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, program.binding, binding);
            GL15.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, generic); GL30.glBindVertexArray(oldVAO); GL20.glUseProgram(previous);
        }
    }

    /**
     * Builds once a buffer per material from translated faces, then draws each with the plain
     * shader bound to its material, using the source shader's matrices, colour modulator and
     * samplers 0 and 2.
     */
    private void fallbackPlain(ShaderInstance source) {
        if (texturedFallback == null) {
            LinkedHashMap<LodMaterial, ByteArrayOutputStream> groups = new LinkedHashMap<>();
            for (LodFaceMesh.Part part : parts) for (LodFaceMesh.Packet packet : part.mesh().packets()) {
                LodFaceMesh.Face f = packet.face();
                LodFaceMesh.Face face = new LodFaceMesh.Face(LodFaceMesh.translated(f.low(), part.dx(), part.dy(), part.dz()),
                        LodFaceMesh.translated(f.high(), part.dx(), part.dy(), part.dz()),
                        (f.flags() & 0xff) | (part.originY() << 8), f.width(), f.height(), f.light());
                groups.computeIfAbsent(packet.material(), k -> new ByteArrayOutputStream())
                        .writeBytes(LodFaceMesh.expand(new LodFaceMesh.Packet(face, packet.style(), packet.material()), format));
            }
            // Insertion order is kept, so materials draw in the same order every frame.
            texturedFallback = new LinkedHashMap<>();
            for (Map.Entry<LodMaterial, ByteArrayOutputStream> entry : groups.entrySet())
                texturedFallback.put(entry.getKey(), nativeBuffer(entry.getValue().toByteArray()));
        }
        ShaderInstance shader = VoxelScene.plain;
        int previous = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
        shader.MODEL_VIEW_MATRIX.set(new org.joml.Matrix4f(source.MODEL_VIEW_MATRIX.getFloatBuffer()));
        shader.PROJECTION_MATRIX.set(new org.joml.Matrix4f(source.PROJECTION_MATRIX.getFloatBuffer()));
        float[] colour = new float[4]; source.COLOR_MODULATOR.getFloatBuffer().get(0, colour);
        shader.COLOR_MODULATOR.set(colour);
        shader.setSampler("Sampler0", RenderSystem.getShaderTexture(0));
        shader.setSampler("Sampler2", RenderSystem.getShaderTexture(2));
        shader.apply();
        try {
            for (Map.Entry<LodMaterial, VertexBuffer> entry : texturedFallback.entrySet()) {
                // Each material binding is closed right after its draw.
                try (LodMaterial.Binding binding = entry.getKey().bind(shader, false)) {
                    entry.getValue().bind(); entry.getValue().draw();
                }
            }
        } finally { VertexBuffer.unbind(); shader.clear(); GL20.glUseProgram(previous); }
    }

    /**
     * Vertex count comes from the byte length; e.g. 448 bytes of a 28-byte format are 16 vertices
     * and 24 indices, with the smallest index type that fits.
     */
    private VertexBuffer nativeBuffer(byte[] bytes) {
        try (ByteBufferBuilder allocation = new ByteBufferBuilder(bytes.length)) {
            MemoryUtil.memByteBuffer(allocation.reserve(bytes.length), bytes.length).put(bytes);
            int vertices = bytes.length / format.getVertexSize();
            MeshData mesh = new MeshData(allocation.build(), new MeshData.DrawState(format, vertices, vertices / 4 * 6,
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.least(vertices)));
            VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
            buffer.bind(); buffer.upload(mesh); VertexBuffer.unbind(); return buffer;
        }
    }

    /**
     * Builds at most one buffer holding every part's translated faces; later calls reuse it.
     */
    private void fallback() {
        if (fallback != null) return;
        // Sized as four vertices per expanded quad; the expanded packets are written into exactly
        // this span.
        int length = expandedQuads * 4 * format.getVertexSize();
        try (ByteBufferBuilder allocation = new ByteBufferBuilder(length)) {
            ByteBuffer target = MemoryUtil.memByteBuffer(allocation.reserve(length), length);
            for (LodFaceMesh.Part part : parts) for (LodFaceMesh.Packet p : part.mesh().packets()) {
                LodFaceMesh.Face f = p.face();
                LodFaceMesh.Face translated = new LodFaceMesh.Face(LodFaceMesh.translated(f.low(), part.dx(), part.dy(), part.dz()),
                        LodFaceMesh.translated(f.high(), part.dx(), part.dy(), part.dz()),
                        (f.flags() & 0xff) | (part.originY() << 8), f.width(), f.height(), f.light());
                target.put(LodFaceMesh.expand(new LodFaceMesh.Packet(translated, p.style(), p.material()), format));
            }
            int vertices = length / format.getVertexSize();
            MeshData data = new MeshData(allocation.build(), new MeshData.DrawState(format, vertices, vertices / 4 * 6,
                    VertexFormat.Mode.QUADS, VertexFormat.IndexType.least(vertices)));
            fallback = new VertexBuffer(VertexBuffer.Usage.STATIC); fallback.bind(); fallback.upload(data);
            VertexBuffer.unbind();
        }
    }

    /**
     * Deletes GL objects and fallback buffers, then zeroes the names so a later call skips the GL
     * deletes.
     */
    @Override
    public void close() {
        if (storage != 0) GL15.glDeleteBuffers(storage);
        if (identity != 0) GL15.glDeleteBuffers(identity);
        if (vao != 0) GL30.glDeleteVertexArrays(vao);
        if (fallback != null) fallback.close();
        if (texturedFallback != null) texturedFallback.values().forEach(VertexBuffer::close);
        vao = identity = storage = 0;
    }
}
