// Stand-in for Blaze3D (written from this mod's callers): a growing block of native memory that vertices are written into.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder implements AutoCloseable {
    private long pointer;
    private int capacity, writeOffset, nextResultOffset;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
        pointer = MemoryUtil.nmemAlloc(capacity);
    }

    /** Room for the next bytes at the end; returns their address. */
    public long reserve(int bytes) {
        if (writeOffset + bytes > capacity) {
            capacity = Math.max(capacity * 2, writeOffset + bytes);
            pointer = MemoryUtil.nmemRealloc(pointer, capacity);
        }
        long address = pointer + writeOffset;
        writeOffset += bytes;
        return address;
    }

    /** The bytes written since the last result, or null when there are none. */
    public Result build() {
        int offset = nextResultOffset, length = writeOffset - offset;
        nextResultOffset = writeOffset;
        return length == 0 ? null : new Result(offset, length);
    }

    @Override
    public void close() {
        if (pointer != 0) MemoryUtil.nmemFree(pointer);
        pointer = 0;
    }

    public class Result implements AutoCloseable {
        private final int offset, length;

        Result(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public ByteBuffer byteBuffer() { return MemoryUtil.memByteBuffer(pointer + offset, length); }
        @Override public void close() { }
    }
}
