// Stand-in for Blaze3D (written from this mod's callers): the named elements of a vertex at their byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int[] offsets;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, int[] offsets, int vertexSize) {
        this.elements = elements;
        this.names = names;
        this.offsets = offsets;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() { return new Builder(); }
    public int getVertexSize() { return vertexSize; }
    public List<VertexFormatElement> getElements() { return elements; }
    public List<String> getElementAttributeNames() { return names; }
    public String getElementName(VertexFormatElement element) { return names.get(elements.indexOf(element)); }
    /** The element's byte offset in a vertex, -1 when the format lacks it. */
    public int getOffset(VertexFormatElement element) { int index = elements.indexOf(element); return index < 0 ? -1 : offsets[index]; }
    /** Points the vertex attributes at the bound buffer: GL state, which the stand-in does not have. */
    public void setupBufferState() { }

    public static class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private final List<Integer> offsets = new ArrayList<>();
        private int size;

        public Builder add(String name, VertexFormatElement element) {
            elements.add(element);
            names.add(name);
            offsets.add(size);
            size += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) { size += bytes; return this; }
        public VertexFormat build() { return new VertexFormat(List.copyOf(elements), List.copyOf(names), offsets.stream().mapToInt(Integer::intValue).toArray(), size); }
    }

    public enum Mode { QUADS }

    public enum IndexType {
        SHORT, INT;

        /** The smallest index type that can number that many vertices. */
        public static IndexType least(int vertices) { return (vertices & ~0xFFFF) != 0 ? INT : SHORT; }
    }
}
