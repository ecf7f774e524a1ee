// Stand-in for Blaze3D (written from this mod's callers): built vertices with how to draw them.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertices;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertices, DrawState drawState) {
        this.vertices = vertices;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertices.byteBuffer(); }
    public DrawState drawState() { return drawState; }
    @Override public void close() { vertices.close(); }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode, VertexFormat.IndexType indexType) { }
}
