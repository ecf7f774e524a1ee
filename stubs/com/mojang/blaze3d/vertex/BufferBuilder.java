// Stand-in for Blaze3D (written from this mod's callers): writes vertices of one format into a ByteBufferBuilder, in native byte order.
package com.mojang.blaze3d.vertex;

import org.lwjgl.system.MemoryUtil;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private long vertex = -1;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike Blaze3D, which throws when the vertex before lacks an element of the format, this
        // stub starts each vertex without that check, and unset elements stay zero.
        vertex = buffer.reserve(format.getVertexSize());
        MemoryUtil.memSet(vertex, 0, format.getVertexSize());
        vertices++;
        long at = element(VertexFormatElement.POSITION);
        if (at != 0) {
            MemoryUtil.memPutFloat(at, x);
            MemoryUtil.memPutFloat(at + 4, y);
            MemoryUtil.memPutFloat(at + 8, z);
        }
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        long at = element(VertexFormatElement.COLOR);
        if (at != 0) MemoryUtil.memPutInt(at, red & 255 | (green & 255) << 8 | (blue & 255) << 16 | alpha << 24);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        long at = element(VertexFormatElement.UV0);
        if (at != 0) {
            MemoryUtil.memPutFloat(at, u);
            MemoryUtil.memPutFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        long at = element(VertexFormatElement.UV2);
        if (at != 0) {
            MemoryUtil.memPutShort(at, (short) u);
            MemoryUtil.memPutShort(at + 2, (short) v);
        }
        return this;
    }

    /** Each component as a signed byte, 1.0 becoming 127. */
    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        long at = element(VertexFormatElement.NORMAL);
        if (at != 0) {
            // There is no clamp to [-1, 1] as in Blaze3D, so 1.5 gives 190, which wraps to -66
            // instead of 127.
            MemoryUtil.memPutByte(at, (byte) (x * 127));
            MemoryUtil.memPutByte(at + 1, (byte) (y * 127));
            MemoryUtil.memPutByte(at + 2, (byte) (z * 127));
        }
        return this;
    }

    /** The address of the element in the current vertex, 0 when the format lacks it. */
    private long element(VertexFormatElement element) {
        if (vertex < 0) throw new IllegalStateException("Not building a vertex");
        int offset = format.getOffset(element);
        return offset < 0 ? 0 : vertex + offset;
    }

    /** The mesh of the vertices added, or null when none were. */
    public MeshData build() {
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) return null;
        return new MeshData(result, new MeshData.DrawState(format, vertices, vertices / 4 * 6, mode, VertexFormat.IndexType.least(vertices)));
    }
}
