// Stand-in for Minecraft (written from this mod's callers): reads and writes numbers, varints and byte arrays on a netty ByteBuf.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import net.minecraft.resources.ResourceLocation;

/** Wraps the buffer instead of extending ByteBuf; only the methods the mod calls. */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public FriendlyByteBuf writeByte(int value) {
        source.writeByte(value);
        return this;
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        source.writeLong(value);
        return this;
    }

    public long readLong() {
        return source.readLong();
    }

    /** Seven bits a byte, low bits first; the high bit marks that more bytes follow. */
    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new DecoderException("VarInt too big");
    }

    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** As its text, in UTF-8 bytes. */
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeByteArray(id.toString().getBytes(StandardCharsets.UTF_8)); }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(new String(readByteArray(32767), StandardCharsets.UTF_8)); }

    public byte[] readByteArray(int maxSize) {
        int size = readVarInt();
        if (size < 0 || size > maxSize)
            throw new DecoderException("ByteArray with size " + size + " is bigger than allowed " + maxSize);
        byte[] bytes = new byte[size];
        source.readBytes(bytes);
        return bytes;
    }
}
