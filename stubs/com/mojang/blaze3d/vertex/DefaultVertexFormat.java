// Stand-in for Blaze3D (written from this mod's callers): the vertex formats the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Chunk geometry: position, colour, texture, light, normal; 32 bytes a vertex. */
    public static final VertexFormat BLOCK = VertexFormat.builder().add("Position", VertexFormatElement.POSITION)
            .add("Color", VertexFormatElement.COLOR).add("UV0", VertexFormatElement.UV0).add("UV2", VertexFormatElement.UV2)
            .add("Normal", VertexFormatElement.NORMAL).padding(1).build();

    private DefaultVertexFormat() { }
}
