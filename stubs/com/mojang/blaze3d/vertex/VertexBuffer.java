// Stand-in for Blaze3D (written from this mod's callers): vertices on the GPU; there is none, so it keeps what it was given to draw.
package com.mojang.blaze3d.vertex;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private MeshData.DrawState drawState;
    private boolean closed;

    public VertexBuffer(Usage usage) { this.usage = usage; }

    public void bind() { }
    public static void unbind() { }

    /** Takes the mesh's draw state; the mesh is used up, as the upload closes it. */
    public void upload(MeshData mesh) {
        try (mesh) {
            drawState = mesh.drawState();
        }
    }

    /** Drawing needs a GL context: this stand-in has none and draws nothing. */
    public void draw() { }
    @Override public void close() { closed = true; }

    public enum Usage { STATIC, DYNAMIC }
}
